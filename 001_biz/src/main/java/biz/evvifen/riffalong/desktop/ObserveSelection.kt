package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reports bar selection changes to the controller while in play mode.
 */
suspend fun observeSelection(controller: SongController, state: DesktopState) {
    // Changes outside play mode are dropped, not queued; mode is read as each change arrives.
    snapshotFlow { controller.tab.selection }
        .distinctUntilChanged()
        .collect { if (state.mode == Mode.Play) controller.selectionChanged() }
}
