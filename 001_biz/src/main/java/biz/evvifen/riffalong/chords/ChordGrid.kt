/*
 * Draws a song's chord chart as a scrolling grid of bars and beats, with a loading or failure
 * placeholder in its place when needed. The playback clock becomes a whole-beat index, which
 * selects the highlighted beat and the row kept in view. The chart and the available width go into
 * one GridLayout shared by every bar, so all bars take the same slot width. Each Bar groups its
 * beats into chord spans, draws dots and labels on a Canvas, and maps taps, long presses and right
 * presses from x positions to beats. A tap or right press calls onSeek with that beat's time, and
 * a long press calls onFix with its index.
 */
package biz.evvifen.riffalong.chords

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.BorderedButton

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Bars-and-beats chord grid. Tapping a beat seeks to it; a long press calls
 * [onFix] with the beat index. While playing, the current row is kept in view.
 */
@Composable
fun ChordGrid(
    chart: ChordChart,
    clock: State<Double>,
    simple: Boolean,
    isPlaying: Boolean,
    scale: Double,
    onSeek: (Double) -> Unit,
    onFix: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Before the first beat the position is negative and this becomes null. Otherwise it is
    // truncated and clamped, so 7.6 gives beat 7 and a position past the end gives the last beat.
    // derivedStateOf makes readers recompose only when the whole-beat index changes, not on every
    // clock tick.
    val current by remember(chart) { derivedStateOf { beatPosition(chart, clock.value).takeIf { it >= 0.0 }?.let { min(it.toInt(), chart.beats.lastIndex) } } }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Chord names scale with [scale]; rows grow to fit the text.
    val s = scale.toFloat()
    val nameSize = ChordText.defaultSize * s
    // With scale 1.5 the floor is 72dp; a taller chord name raises the row to 2.1 times the name
    // size.
    val rowHeight = maxOf(48.dp * s, with(density) { (nameSize * 2.1f).toDp() })

    BoxWithConstraints(modifier.fillMaxSize().background(theme.ground)) {
        // Available width minus the list's horizontal padding.
        val width = with(density) { (maxWidth - 24.dp).toPx() }
        // Keyed on everything it depends on; its barsPerRow, beatsPerBar and beatWidth drive both
        // the row split and each bar's slot.
        val layout = remember(chart, simple, s, width) { GridLayout(chart, simple, measurer, nameSize, density.density, s, width) }
        // Splits bar indices into consecutive ranges, for example 10 bars at 4 per row give 0..3,
        // 4..7 and 8..9; an empty chart gives no rows.
        val rows = remember(chart, layout) { (0..chart.bars.lastIndex step layout.barsPerRow).map { it..minOf(it + layout.barsPerRow - 1, chart.bars.lastIndex) } }
        // Null whenever no beat is current, which disables both scroll effects.
        val currentRow = current?.let { chart.beats[it].bar / layout.barsPerRow }

        val listState = rememberLazyListState()
        // Runs once per row change, not per beat. isPlaying is read only when the effect starts,
        // and a row that is not already among the laid-out items is left alone.
        LaunchedEffect(currentRow) {
            if (!isPlaying || currentRow == null) return@LaunchedEffect
            val info = listState.layoutInfo
            val top = info.visibleItemsInfo.firstOrNull { it.index == currentRow }?.offset ?: return@LaunchedEffect
            val viewport = info.viewportEndOffset + info.afterContentPadding
            // A row whose top is above the viewport start, or within 8px of the band's lower end,
            // is scrolled to the top.
            if (top !in info.viewportStartOffset..(viewport - info.beforeContentPadding - 8)) {
                listState.animateScrollToItem(currentRow)
            }
        }
        // On a layout change, jump to the current row without animating.
        LaunchedEffect(layout) { currentRow?.let { listState.scrollToItem(it) } }

        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(rows.size) { r ->
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    val barRange = rows[r]
                    for (b in barRange) {
                        // Only the bar holding the current beat gets a non-null current, so only
                        // it draws the highlight; firstInRow lets a row's first bar repeat a held
                        // chord.
                        Bar(chart, b, b == barRange.first, layout, simple, nameSize, rowHeight, s, measurer,
                            current?.takeIf { it in chart.bars[b] }, onSeek, onFix)
                    }
                }
            }
        }
    }
}

@Composable
private fun Bar(
    chart: ChordChart,
    b: Int,
    firstInRow: Boolean,
    layout: GridLayout,
    simple: Boolean,
    nameSize: TextUnit,
    rowHeight: Dp,
    scale: Float,
    measurer: TextMeasurer,
    current: Int?,
    onSeek: (Double) -> Unit,
    onFix: (Int) -> Unit,
) {
    // An index range into chart.beats; first, last and count are used throughout.
    val beats = chart.bars[b]
    val count = beats.count()
    val density = LocalDensity.current
    // Every bar takes the same slot; a bar with more beats than usual
    // squeezes its cells to fit.
    val slot = layout.beatsPerBar * layout.beatWidth
    // With beatsPerBar 4 and beatWidth 40 the slot is 160. A 5-beat bar gets 32px cells, while a
    // 3-beat bar keeps 40px cells and leaves 40px empty at its end.
    val cell = if (count > layout.beatsPerBar) slot / count else layout.beatWidth
    // Beat under the given x, clamped to this bar.
    fun beatAt(x: Float) = (beats.first + (x / cell).toInt()).coerceIn(beats.first, beats.last)

    // A span starts at each chord change and at a held chord carried into a row; it runs up to the
    // next change but never past this bar. For beats 8..11 with changes at 8 and 10, this gives
    // Span(8, 2) and Span(10, 2).
    val spans = remember(chart, b, firstInRow, simple, layout) {
        val out = ArrayList<Span>()
        beats.forEach { i ->
            val beat = chart.beats[i]
            // A chord held over from the previous row would otherwise show no label; a held
            // no-chord is not repeated.
            val continuing = !beat.changes && i == beats.first && firstInRow && !beat.chord.isNoChord
            if (beat.changes || continuing) {
                var length = 1
                while (i + length <= beats.last && !chart.beats[i + length].changes) length++
                out.add(Span(i, length, beat.chord, continuing))
            }
        }
        // In a short bar, the last chord may use the rest of the slot.
        if (out.isNotEmpty() && count < layout.beatsPerBar) {
            // For a 3-beat bar 12..14 whose last span starts at 13, with a 160 slot and 40 cells,
            // room is 160 − 40 = 120 instead of the span's own 40.
            out.last().room = slot - (out.last().start - beats.first) * cell
        }
        out
    }

    // Names of the chord changes only, read out for accessibility after the bar number.
    val names = beats.filter { chart.beats[it].changes }
        .joinToString(", ") { chart.beats[it].chord.name(chart.key, simple) }

    Canvas(
        Modifier
            .width(with(density) { slot.toDp() })
            .height(rowHeight)
            .background(if (current != null) theme.raised else theme.surface)
            .semantics { contentDescription = "Bar ${b + 1}" + if (names.isEmpty()) "" else ": $names" }
            .pointerInput(chart, b, cell) {
                // beatAt turns x into a beat, so x = 70 with 32px cells hits beats.first + 2. Taps
                // in a short bar's empty tail clamp to its last beat. The pointerInput keys
                // restart the detector when the bar or cell width changes.
                detectTapGestures(
                    onLongPress = { offset -> onFix(beatAt(offset.x)) },
                    onTap = { offset -> onSeek(chart.beats[beatAt(offset.x)].time) },
                )
            }
            .seekOnRightPress { onSeek(chart.beats[beatAt(it.x)].time) },
    ) {
        fun x(i: Int) = (i - beats.first) * cell
        // The highlight block is inset 2dp on each side and 4dp top and bottom.
        fun block(i: Int) = let { val pad = 2.dp.toPx(); val top = 4.dp.toPx()
            Offset(x(i) + pad, top) to Size(cell - 2 * pad, size.height - 8.dp.toPx()) }

        // The highlight is drawn first so dots and labels sit on top of it.
        if (current != null) {
            val (o, sz) = block(current)
            drawRoundRect(theme.mark, o, sz, CornerRadius(6.dp.toPx()))
        }

        // Dots mark the beats not covered by a chord label; the current beat's
        // dot is drawn in the mark color.
        val covered = HashSet<Int>()
        for (span in spans) {
            val f = ChordText.width(measurer, span.chord, chart.key, simple, nameSize).toFloat()
            // Width the label will take, capped by the space it may use less a 6dp margin,
            // matching the room used in drawNames.
            val need = span.room?.let { minOf(f, it - 6.dp.toPx()) } ?: minOf(f, span.length * cell - 6.dp.toPx())
            // Cells the label reaches into, at least its first one.
            val cells = ceil((need + 6.dp.toPx()) / cell).toInt().coerceAtLeast(1)
            // With 40px cells, a 50px label and 6px margin reach ceil(56 / 40) = 2 cells, so both
            // beats of a 2-beat span lose their dots. A 20px label reaches one cell, so the second
            // beat keeps its dot. Coverage never passes the span's own length.
            val end = min(span.start + cells, span.start + span.length)
            for (i in span.start until end) covered.add(i)
        }
        fun marked(i: Int) = i !in covered

        // Dot diameter in pixels, never below 4dp and growing with scale above 1.
        val dot = max(4f, 4f * scale) * density.density
        for (i in beats) {
            if (!marked(i)) continue
            // Only the current beat's dot uses onMark, for contrast on the mark fill.
            val color = if (current == null || i != current) theme.muted.copy(alpha = 0.7f) else theme.onMark
            val cx = x(i) + cell / 2
            drawCircle(color, dot / 2, Offset(cx, size.height / 2))
        }

        // Labels are drawn once, then again in the on-mark color, clipped to
        // the current beat's block.
        drawNames(spans, chart, simple, nameSize, measurer, cell, ::x, onMark = false)
        // The second pass recolors just the part of a label that overlaps the highlight block, so
        // a label crossing its edge changes color there.
        if (current != null) {
            val (o, sz) = block(current)
            clipRect(o.x, o.y, o.x + sz.width, o.y + sz.height) {
                drawNames(spans, chart, simple, nameSize, measurer, cell, ::x, onMark = true)
            }
        }
        // Bar line on the left edge, drawn last.
        drawRect(theme.muted.copy(alpha = 0.7f), Offset.Zero, Size(1.dp.toPx(), size.height))
    }
}

/** Chord labels, shrunk when they would bump into the next chord. */
private fun DrawScope.drawNames(
    spans: List<Span>, chart: ChordChart, simple: Boolean, nameSize: TextUnit,
    measurer: androidx.compose.ui.text.TextMeasurer, cell: Float, x: (Int) -> Float, onMark: Boolean,
) {
    for (span in spans) {
        val color = when {
            onMark -> theme.onMark
            span.continuing || span.chord.isNoChord -> theme.muted
            else -> theme.ink
        }
        val layout = measurer.measure(
            ChordText.text(span.chord, chart.key, simple, nameSize, color,
                if (span.continuing) FontWeight.Normal else FontWeight.SemiBold),
        )
        // Same room rule as the dot coverage; span.room, set only for a short bar's last span,
        // lets that label use the bar's empty tail.
        val room = (span.room ?: span.length * cell) - 6.dp.toPx()
        // A 100px label with 74px room scales to 0.74. Shrinking stops at 0.4, so a 300px label
        // still overflows its room. max(1f, room) keeps the ratio positive when the room is under
        // 6dp.
        val fit = (kotlin.math.max(1f, room) / layout.size.width).coerceIn(0.4f, 1f)
        val ox = x(span.start) + 4.dp.toPx()
        val oy = size.height / 2 - layout.size.height / 2f
        // Scaling about the label's left edge at mid-height keeps it anchored and vertically
        // centred as it shrinks.
        withTransform({ scale(fit, fit, Offset(ox, size.height / 2)) }) {
            drawText(layout, topLeft = Offset(ox, oy))
        }
    }
}

/** Grid placeholders: spinner while being found, message + retry when it fails. */
@Composable
fun ChordStatus(failed: Boolean, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Fills the same area and background as the grid, with its contents centred in both
    // directions.
    Column(
        modifier.fillMaxSize().background(theme.ground),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shows the failure message and retry when failed; otherwise it shows the searching
        // spinner.
        if (failed) {
            Text("Couldn't find the chords in this song.", color = theme.ink,
                style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            BorderedButton(onRetry) { Text("Retry") }
        } else {
            CircularProgressIndicator(Modifier.size(28.dp), color = theme.mark, strokeWidth = 3.dp)
            Text("Finding the chords…", color = theme.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A right press seeks to where it lands, so the chord fixer a right-click opens is that chord's.
 * The innermost target takes the press; the ones around it leave it.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.seekOnRightPress(seek: (Offset) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) {
        // Only the first pointer change is checked.
        val change = it.changes.first()
        // Consuming the change is what makes surrounding handlers of this modifier skip the same
        // press.
        if (it.buttons.isSecondaryPressed && !change.isConsumed) { seek(change.position); change.consume() }
    }
