package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState

import biz.evvifen.riffalong.library.Song

/** Marks [song] as the one awaiting deletion — "Delete…" in the song menu. */
internal class DeleteSongAction(private val song: Song, private val deleting: MutableState<Song?>) :
    () -> Unit {
    override fun invoke() {
        // Replaces any song already pending, through the state shared with the menu.
        deleting.value = song
    }
}
