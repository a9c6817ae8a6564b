/*
 * Finishes the Tracks coach step when the Sections panel goes from open to closed while that step
 * is current.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow

import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tutorial.Tutorial

import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun observePanel(state: DesktopState, controller: SongController) {
    // Starts false, so the first emission alone never counts as a close.
    var open = false
    snapshotFlow { state.panel == SidePanel.Sections }
        .distinctUntilChanged()
        .collect { now ->
            if (open && !now &&
                controller.coachStep == Tutorial.Step.Tracks
            ) {
                controller.finishCoachStep(Tutorial.Step.Tracks)
            }
            open = now
        }
}
