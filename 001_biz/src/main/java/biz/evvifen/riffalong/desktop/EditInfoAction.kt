package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song

/** Marks [song] as the one whose info is being edited — "Edit Info…" in the song menu. */
internal class EditInfoAction(private val state: DesktopState, private val song: Song) : () -> Unit {
    /**
     * Uses the song captured at construction, not whichever song is current later.
     */
    override fun invoke() { state.editingInfo = song }
}
