package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Collector for the [SongController.showingSyncEditor] flow that calls
 * [DesktopState.syncClosed] whenever the sync editor closes.
 * @suppress
 */
public suspend fun syncEditorClosed(
    controller: SongController,
    state: DesktopState,
) = snapshotFlow { controller.showingSyncEditor }
    .distinctUntilChanged()
    .collect { if (!it) state.syncClosed() }
