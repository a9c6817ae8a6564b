package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.separation.SongPreparer

/** The row content for index [index]: a context-menu area around the populated row. */
internal class SongItemContent(
    private val items: List<Song>,
    private val state: DesktopState,
    private val deleting: MutableState<Song?>,
    private val status: State<Map<String, SongPreparer.Status>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val song = items[index]
        // Menu items are remembered per state and song.
        val menuItems = remember(state, song) { SongMenuItems(state, song, deleting) }
        // A new SongRowContent is built on each recomposition; only its open action is remembered.
        ContextMenuArea(menuItems) { SongRowContent(song, state, status).invoke() }
    }
}
