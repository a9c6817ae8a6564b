/*
 * Draws a chord lane that follows a playback clock. `beatPosition` turns a time into a fractional
 * beat index. `changeStart` walks back to the beat where the sounding chord began. `ChordLane`
 * uses both to show the current chord in a fixed cell and later chord names on a canvas that
 * slides left as the position grows. Taps and semantic clicks seek to the start of the chord under
 * them, and long presses hand a beat index to `onFix`. `clock.value` is read inside
 * `derivedStateOf`, at gesture time and in the draw block.
 */
package biz.evvifen.riffalong.chords

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.theme.theme
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** Fractional beat position at [time]; extrapolated (negative) in front of the first beat. */
fun beatPosition(chart: ChordChart, time: Double): Double {
    val beats = chart.beats
    val first = beats.firstOrNull() ?: return 0.0
    if (time < first.time) {
        // Before the first beat, the beat length is the average of up to the first eight
        // intervals. For beats at 1.0, 1.5 and 2.0 that is (2.0-1.0)/2 = 0.5; with a single beat
        // it falls back to 0.5.
        val span = (minOf(8, beats.size - 1)).let { if (it > 0) (beats[it].time - first.time) / it else 0.5 }
        // With the first beat at 1.0 and a span of 0.5, time 0.0 gives -2.0. The 0.05 floor keeps
        // a zero or negative span from dividing badly.
        return (time - first.time) / maxOf(span, 0.05)
    }
    // A null from `beatIndex` falls back to beat 0.
    val i = chart.beatIndex(time) ?: 0
    val next = if (i + 1 < beats.size) beats[i + 1].time else chart.end
    // The fraction is clamped to 0..1, and the last beat is measured up to `chart.end`. For beat 3
    // at 10.0 with the next beat at 10.5, time 10.2 gives 3.4.
    return i + ((time - beats[i].time) / maxOf(next - beats[i].time, 0.05)).coerceIn(0.0, 1.0)
}

/**
 * Steps back to the nearest beat with `changes` set, or to 0. If only beat 4 of beats 4..6
 * changes, `changeStart(6)` is 4. `beat` must be a valid index.
 */
fun ChordChart.changeStart(beat: Int): Int {
    var i = beat
    while (i > 0 && !beats[i].changes) i--
    return i
}

/**
 * Chord lane. A fixed CURRENT-chord cell, a divider, and a scrolling line of
 * chord names at their beat positions -- a glanceable "what's now, what's
 * coming". Tapping the lane seeks to that chord; long-press opens the fix editor. Follows [clock].
 */
@Composable
fun ChordLane(
    chart: ChordChart,
    clock: State<Double>,
    simple: Boolean,
    scale: Double,
    onSeek: (Double) -> Unit,
    onFix: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = scale.toFloat()
    val height = 50.dp * s
    val density = LocalDensity.current
    val beatWidth = with(density) { (24.dp * s).toPx() }
    // Negative positions, before the first beat, give null, so the cell stays empty. Readers are
    // notified only when the whole beat index changes, not on every clock tick.
    val current by remember(chart) {
        derivedStateOf {
            val p = beatPosition(chart, clock.value)
            if (p >= 0 && chart.beats.isNotEmpty()) minOf(p.toInt(), chart.beats.lastIndex) else null
        }
    }
    val measurer = rememberTextMeasurer()

    // Accessibility: expose the current chord (plus what's coming) as one labelled element,
    // and activate it to seek to the current chord -- the lane's tap, in semantics terms.
    val chordName = remember(chart, simple) { { beat: Int -> chart.beats[beat].chord.name(chart.key, simple) } }
    // Names of up to three later chord-change beats, used only for the spoken description.
    val upcoming = current?.let { c ->
        (c + 1 until chart.beats.size)
            .filter { chart.beats[it].changes }
            .take(3)
            .map(chordName)
    } ?: emptyList()
    Row(
        modifier.fillMaxWidth().height(height).background(theme.surface)
            .semantics(mergeDescendants = true) {
                contentDescription = current?.let {
                    "Chord ${chordName(it)}" +
                        if (upcoming.isEmpty()) "" else ", then ${upcoming.joinToString(", ")}"
                } ?: "Chords"
                // Does the same as a tap on the current cell and reports the action as handled.
                onClick(label = "Go to this chord") {
                    current?.let { onSeek(chart.beats[chart.changeStart(it)].time) }
                    true
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed CURRENT cell.
        Box(
            Modifier
                .width(92.dp * s)
                .fillMaxHeight()
                .pointerInput(chart, current) {
                    // Keyed on `current`, so the handlers restart and act on the new beat whenever
                    // the index moves.
                    detectTapGestures(
                        onTap = { current?.let { onSeek(chart.beats[chart.changeStart(it)].time) } },
                        onLongPress = { current?.let(onFix) },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            current?.let {
                Text(
                    ChordText.text(chart.beats[it].chord, chart.key, simple, 22.sp * s, theme.mark, FontWeight.Bold),
                    maxLines = 1, overflow = TextOverflow.Clip, softWrap = false,
                )
            }
        }
        // Current divider.
        Box(Modifier.width(2.dp).height(height * 0.6f).background(theme.mark.copy(alpha = 0.7f)))

        // Inverts the canvas mapping x = (i - pos) * beatWidth + pad. With pos 10.3, beatWidth
        // 60px, pad 18px and x 96, this gives 10.3 + 1.3 = 11.6, which rounds to 12. Indices
        // outside the chart give null.
        fun beatAt(x: Float): Int? {
            val pos = beatPosition(chart, clock.value)
            val i = (pos + (x - with(density) { 6.dp.toPx() }) / beatWidth).roundToInt()
            return i.takeIf { it in chart.beats.indices }
        }
        // Scrolling chord line.
        Canvas(
            Modifier.fillMaxWidth().fillMaxHeight()
                .pointerInput(chart, beatWidth) {
                    // `beatAt` reads the clock when the gesture fires, so a tap maps against the
                    // live scroll position even though the keys omit the clock.
                    detectTapGestures(
                        onTap = { offset -> beatAt(offset.x)?.let { onSeek(chart.beats[chart.changeStart(it)].time) } },
                        onLongPress = { offset -> beatAt(offset.x)?.let(onFix) },
                    )
                }
                .seekOnRightPress { o -> beatAt(o.x)?.let { onSeek(chart.beats[chart.changeStart(it)].time) } },
        ) {
            val pos = beatPosition(chart, clock.value)
            // Starts one beat after `floor(pos)`, so the chord shown in the fixed cell is not
            // drawn again. With pos 10.3, width 300px and beatWidth 60px, the range is 11..17,
            // capped at `lastIndex`.
            val first = maxOf(0, floor(pos).toInt() + 1)
            val last = minOf(chart.beats.lastIndex, ceil(pos + size.width / beatWidth).toInt() + 1)
            // An empty chart has `lastIndex` -1, which lands here.
            if (first > last) return@Canvas
            val mid = size.height / 2
            val tickH = height.toPx() * 0.48f
            val pad = 6.dp.toPx()
            // Right edge of the last drawn name plus padding. Ticks, names and dots left of it are
            // skipped so nothing overlaps.
            var nameEnd = Float.NEGATIVE_INFINITY
            for (i in first..last) {
                val x = ((i - pos) * beatWidth).toFloat() + pad
                if (x >= size.width) break
                val beat = chart.beats[i]

                // Short tick at each measure downbeat not covered by a name.
                if (beat.position == 1 && x - 4 >= nameEnd)
                    drawRect(theme.muted.copy(alpha = 0.7f), Offset(x - 4, mid - tickH / 2), Size(1.dp.toPx(), tickH))

                // A change beat whose x falls under the previous name is dropped entirely.
                if (beat.changes && x >= nameEnd) {
                    val ink = if (beat.chord.isNoChord) theme.muted else theme.ink
                    val layout = measurer.measure(
                        ChordText.text(beat.chord, chart.key, simple, ChordText.defaultSize * s, ink),
                    )
                    drawText(layout, topLeft = Offset(x, mid - layout.size.height / 2f))
                    nameEnd = x + layout.size.width + pad
                } else if (x >= nameEnd) {
                    // Continuation beat: quiet muted dot (scales too).
                    val dot = maxOf(3f, 3f * s) * density.density
                    drawCircle(theme.muted.copy(alpha = 0.7f), dot / 2, Offset(x, mid))
                }
            }
        }
    }
}
