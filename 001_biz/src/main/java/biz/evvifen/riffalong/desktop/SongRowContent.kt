package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.separation.SongPreparer

/**
 * The populated row for [song]: selected when it is the current song, opens on the primary
 * action, carries its preparation status.
 */
internal class SongRowContent(
    private val song: Song,
    private val state: DesktopState,
    private val status: State<Map<String, SongPreparer.Status>>,
) {
    @Composable
    fun invoke() {
        val isSelected = song.id == state.songId
        // Null when the status map has no entry for this song's id.
        val songStatus = status.value[song.id]
        // Keyed on state and song, so recompositions reuse one action object.
        val openAction = remember(state, song) { OpenSongAction(state, song) }
        SongRow(song, isSelected, songStatus, openAction)
    }
}
