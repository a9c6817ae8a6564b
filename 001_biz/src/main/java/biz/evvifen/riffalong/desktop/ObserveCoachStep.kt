package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Tells the controller each time its coach step changes.
 */
suspend fun observeCoachStep(controller: SongController) {
    // The current step is emitted at start, so the controller is told once immediately.
    snapshotFlow { controller.coachStep }
        .distinctUntilChanged()
        .collect { controller.coachStepChanged() }
}
