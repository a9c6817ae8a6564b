package biz.evvifen.riffalong.chords

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.TextUnit

import biz.evvifen.riffalong.core.ChordChart

import kotlin.math.max

// The layout of a chart: how many bars per row and how wide each beat cell is.
internal class GridLayout(
    chart: ChordChart,
    simple: Boolean,
    measurer: TextMeasurer,
    nameSize: TextUnit,
    density: Float,
    scale: Float,
    width: Float,
) {
    val beatsPerBar: Int
    val barsPerRow: Int
    val beatWidth: Float

    init {
        // Maps each bar length in beats to how many bars have it.
        val lengths = chart.bars.groupingBy { it.count() }.eachCount()
        // The most common bar length; on a tie the shorter length wins
        val usual = max(
            1,
            lengths.entries
                .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
                ?.key ?: 4,
        )
        // Keep a min width per beat, growing with the font scale
        val minBeat = 22 * density * scale
        // Keep a min width to display chord names
        val minCell = nameSize.value * density * 0.9f
        // The width room per beat is the smallest that fits (almost) any chord, i.e. the 95th
        // percentile of measured chord widths spread over the beats they last.
        val needs = ArrayList<Float>()
        for (bar in chart.bars) {
            for (i in bar.first..bar.last) {
                val beat = chart.beats[i]
                if (!beat.changes || beat.chord.isNoChord) continue
                var duration = 1
                // A chord lasts until the next change or the bar end, so its need is spread over
                // those beats.
                while (i + duration <= bar.last && !chart.beats[i + duration].changes) duration++
                val width = ChordText.width(measurer, beat.chord, chart.key, simple, nameSize)
                needs += (width * SHRINK + 8 * density) / duration
            }
        }
        // Index is floor((n-1)*0.95): 20 needs pick the 19th smallest; with no chords it gives 0,
        // leaving the minimums.
        val percentile = (needs.sorted().getOrElse(((needs.size - 1) * 0.95).toInt()) { 0f })

        val cellWidth = max(minBeat, max(minCell, percentile))
        beatsPerBar = usual
        // Clamped to 1..8, so a narrow width can give beats below cellWidth.
        barsPerRow = (width / (usual * cellWidth))
            .toInt().coerceIn(1, 8)
        // Beats fill the row exactly: width 800 with 6 bars of 4 gives 33.3 each.
        beatWidth = width / (barsPerRow * usual)
    }

    companion object {
        // Scale applied to a chord's measured width when it's measured for room
        const val SHRINK = 0.75f
    }
}
