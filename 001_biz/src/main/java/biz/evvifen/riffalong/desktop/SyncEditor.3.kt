package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import biz.evvifen.riffalong.audio.StemPlayer
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.song.SongController

/** Menu rows for picking the waveform source; the current source is checked. */
@Composable
private fun SourceMenuItems(model: SyncModel, source: WaveSource, sourceMenu: MutableState<Boolean>) {
    model.available.forEach { s ->
        MenuRow(
            text = s.title,
            onClick = remember(model, s) {
                {
                    model.source = s
                    sourceMenu.value = false
                }
            },
            trailingCheck = s == source,
        )
    }
}

/**
 * Menu rows for running the automatic sync and, when sync points exist, clearing them all.
 */
@Composable
private fun AutoSyncMenuItems(
    c: SongController,
    map: TabTimeMap,
    model: SyncModel,
    more: MutableState<Boolean>,
) {
    // Disabled while a run is in progress, so a second automatic sync cannot be started on top of
    // it.
    MenuRow(
        text = if (c.autoSyncing) "Lining up…" else "Line up automatically",
        icon = Icons.loop,
        enabled = !c.autoSyncing,
        onClick = remember(c) {
            {
                more.value = false
                c.runAutoSync(true)
            }
        },
    )
    // With no points there is nothing to clear, so the row is hidden.
    if (map.points.isNotEmpty()) {
        MenuRow(
            text = "Clear all sync points",
            icon = Icons.delete,
            destructive = true,
            onClick = remember(model, map) {
                {
                    more.value = false
                    // Only the points are emptied; the existing offset is carried into the new
                    // map.
                    model.save(TabTimeMap(emptyList(), map.offset), false)
                    // The selection is dropped together with the points.
                    model.selected = null
                }
            },
        )
    }
}

/** Drops the current selection and moves the player to the given time. */
private fun seekAndClear(model: SyncModel, player: StemPlayer, seconds: Double) {
    model.selected = null
    player.seek(seconds)
}
