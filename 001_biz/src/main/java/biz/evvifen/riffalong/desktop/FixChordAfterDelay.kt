package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

/**
 * Waits 40ms, then fixes the chord at the last beat that starts at or just after (within 20ms)
 * the current playhead position. Falls back to the first beat when none qualifies.
 */
suspend fun fixChordAfterDelay(c: SongController, chart: ChordChart) {
    delay(40)
    val now = c.player.currentTime
    // With now at 1.00 and beats at 0.5, 1.01 and 1.05, index 1 is picked; -1 (no match or no
    // beats) becomes 0.
    val beat = chart.beats.indexOfLast { it.time <= now + 0.02 }.coerceAtLeast(0)
    c.chords.fixChord(beat, chart)
}
