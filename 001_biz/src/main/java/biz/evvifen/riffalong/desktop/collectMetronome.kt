/*
 * Calls updateMetronome once at start, then whenever the value of Prefs.metronome changes.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.song.SongController

internal suspend fun collectMetronome(c: SongController) =
    snapshotFlow { Prefs.metronome }.collect(MetronomeCollector(c))
