package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song

/** Opens [song] — its row's primary action. */
internal class OpenSongAction(private val state: DesktopState, private val song: Song) : () -> Unit {
    /**
     * Only the id is passed on; the song's other fields are not consulted.
     */
    override fun invoke() = state.open(song.id)
}
