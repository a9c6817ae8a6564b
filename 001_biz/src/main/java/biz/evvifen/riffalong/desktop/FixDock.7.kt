package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.dp
import kotlin.math.rint

// A note-value glyph: an open head for whole and half notes, a filled
// head for shorter values, a stem from the half note on, and one, two
// or three flags for 8th, 16th and 32nd notes.
private fun DrawScope.noteValueCanvas(value: Int, color: Color) {
    val headW = 7.dp.toPx()
    val headH = 5.dp.toPx()
    val head = Offset(5.dp.toPx(), this.size.height - 4.dp.toPx())
    rotate(degrees = -20f, pivot = head) {
        drawOval(
            color = color,
            topLeft = Offset(head.x - headW / 2f, head.y - headH / 2f),
            size = androidx.compose.ui.geometry.Size(headW, headH),
            style = if (value <= 2) Stroke(width = 1.4.dp.toPx()) else androidx.compose.ui.graphics.drawscope.Fill,
        )
    }
    // Only value 1, the whole note, has no stem.
    if (value < 2) return
    // Stem rises from the head's right edge; flags/beams hang off it.
    val stemX = head.x + headW / 2f - 0.6.dp.toPx()
    val stemTop = 2.dp.toPx()
    drawLine(
        color = color,
        start = Offset(stemX, head.y - 1.dp.toPx()),
        end = Offset(stemX, stemTop),
        strokeWidth = 1.2.dp.toPx(),
    )
    val beams = when (value) {
        8 -> 1
        16 -> 2
        32 -> 3
        else -> 0
    }
    for (i in 0 until beams) {
        val y = stemTop + i * 3.6.dp.toPx()
        // Curved flag hanging down and to the right from the stem.
        val beam = androidx.compose.ui.graphics.Path().apply {
            moveTo(stemX, y)
            quadraticTo(stemX + 1.dp.toPx(), y + 3.dp.toPx(), stemX + 5.dp.toPx(), y + 5.dp.toPx())
        }
        drawPath(path = beam, color = color, style = Stroke(width = 1.4.dp.toPx()))
    }
}

// The fret under a pointer x: 0 left of the nut, else the first fret
// whose wire lies right of x, capped at 24.
private fun fretAt(nut: Float, right: Float, x: Float, width: Float, density: Float): Int {
    // nut and right are in dp and become pixels here.
    val start = nut * density
    val board = width - start - right * density
    if (x < start) {
        return 0
    }
    for (f in 1 until 25) {
        if (x < start + board * wire(f)) {
            return f
        }
    }
    // Pointers past the 24th wire still land on fret 24.
    return 24
}

// The (string, fret) spot nearest to a pointer position; strings are
// counted from the bottom line up.
internal fun spotAt(
    strings: Int,
    topGap: Float,
    bottomGap: Float,
    nut: Float,
    right: Float,
    p: Offset,
    width: Float,
    height: Float,
    density: Float,
    count: Int = strings,
): Pair<Int, Int> {
    val top = topGap * density
    // There are count - 1 gaps between count lines, so count must be at least 2.
    val gap = (height - top - bottomGap * density) / (count - 1)
    // Rounds to the nearest line and clamps pointers above or below the lines onto the outer
    // strings.
    val line = rint((p.y - top) / gap).toInt().coerceIn(0, count - 1)
    // Lines are counted from the top, so the top line becomes string `count` and the bottom line
    // string 1. With count 6, line 0 gives string 6.
    return (count - line) to fretAt(nut, right, p.x, width, density)
}

// Sets the hover spot from the first pointer of the event.
private fun AwaitPointerEventScope.hoverSpot(
    strings: Int,
    topGap: Float,
    bottomGap: Float,
    nut: Float,
    right: Float,
    hover: MutableState<Pair<Int, Int>?>,
    event: PointerEvent,
) {
    // With several pointers down, only the first one moves the hover spot.
    hover.value = spotAt(
        strings, topGap, bottomGap, nut, right, event.changes.first().position,
        size.width.toFloat(), size.height.toFloat(), density,
    )
}

private fun clearHover(hover: MutableState<Pair<Int, Int>?>) {
    hover.value = null
}

private fun fretX(start: Float, board: Float, f: Int): Float = start + board * wire(f)

/**
 * This is the inverse of spotAt: string `strings` lies on the top line.
 */
private fun stringY(top: Float, strings: Int, gap: Float, string: Int): Float = top + (strings - string) * gap

// Horizontal centre of a fret's spot; the open string sits left of the nut.
private fun DrawScope.spotX(start: Float, board: Float, f: Int): Float =
    if (f == 0) {
        // Fret 0 has no wires on both sides, so its spot sits a fixed 11dp left of the nut.
        start - 11.dp.toPx()
    } else {
        (fretX(start, board, f - 1) + fretX(start, board, f)) / 2
    }
