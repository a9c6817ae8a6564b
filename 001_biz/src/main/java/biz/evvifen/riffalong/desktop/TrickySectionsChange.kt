package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Collector for changes to the song's tricky sections that, every time the
 * tricky-sections list changes, calls [SongController.showTricky] and
 * [SongController.advanceCoach].
 * @suppress
 */
public suspend fun trickySectionsChange(controller: SongController) =
    snapshotFlow { controller.song.trickySections }
        .distinctUntilChanged()
        .collect {
            // Fires once on first collection with the current list, then only when the list
            // compares unequal.
            controller.showTricky()
            controller.advanceCoach()
        }
