package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.song.SongController

/**
 * Collector for the [Prefs.countIn] flow that, every time the count-in setting changes,
 * calls [SongController.showTricky] and [SongController.advanceCoach].
 * @suppress
 */
public suspend fun countInTricky(controller: SongController) =
    snapshotFlow { Prefs.countIn }.collect {
        // Also runs once when collection starts, since snapshotFlow emits the current setting
        // first.
        controller.showTricky()
        controller.advanceCoach()
    }
