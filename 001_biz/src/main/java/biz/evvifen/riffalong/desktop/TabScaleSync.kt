package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.song.SongController

/**
 * Collector that mirrors the effective tab scale ([DesktopState.standSize] in stand mode,
 * [Prefs.tabSize] otherwise) into [SongController.tab]'s scale as it changes.
 * @suppress
 */
public suspend fun tabScaleSync(
    state: DesktopState,
    controller: SongController,
) = snapshotFlow { if (state.stand) state.standSize else Prefs.tabSize }.collect {
    // Toggling stand mode emits only when the two sizes differ; equal effective scales are
    // skipped.
    controller.tab.setScale(it)
}
