package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.tabs.PickedNote
import biz.evvifen.riffalong.theme.theme
import kotlin.math.max
import kotlin.math.min

// Draws the fretboard canvas: the nut, strings, frets, inlays, note markers and the hover label.
private fun DrawScope.drawFretboardContent(
    nut: Dp,
    right: Dp,
    topGap: Dp,
    bottomGap: Dp,
    strings: Int,
    caret: Caret?,
    measurer: TextMeasurer,
    fretNumber: TextStyle,
    stringName: TextStyle,
    onDot: TextStyle,
    onOther: TextStyle,
    hover: MutableState<Pair<Int, Int>?>,
    hoverText: TextStyle,
) {
    val startX = nut.toPx()
    val boardW = size.width - startX - right.toPx()
    val top = topGap.toPx()
    val bottom = size.height - bottomGap.toPx()
    val gap = (bottom - top) / (strings - 1)
    // Capping at 48% of the string gap leaves a small space between dots on neighbouring strings,
    // since two radii are 96% of the gap. Beyond that the radius stays at 9dp.
    val r = min(9.dp.toPx(), gap * 0.48f).toDp()

    // Band behind the caret's string.
    caret?.let {
        // The band is one gap tall and centred on the string line.
        val y = fretboardY(top, strings, gap, it.string) - gap / 2f
        drawRect(theme.mark.copy(alpha = 0.10f), Offset(0f, y), Size(size.width, gap))
    }

    // Fret inlays (single dot, double at 12 and 24), each with its fret number below.
    val inlay = theme.muted.copy(alpha = 0.32f)
    val inlays = listOf(3, 5, 7, 9, 12, 15, 17, 19, 21, 24)
    for (f in inlays) {
        val x = fretboardSpot(startX, this, boardW, f)
        val mid = (top + bottom) / 2f
        // Only 12 and 24 match, and they get two dots one string gap above and below the middle.
        if (f % 12 == 0) {
            drawCircle(inlay, 4.dp.toPx(), Offset(x, mid - gap))
            drawCircle(inlay, 4.dp.toPx(), Offset(x, mid + gap))
        } else {
            drawCircle(inlay, 4.dp.toPx(), Offset(x, mid))
        }
        val lbl = measurer.measure(f.toString(), fretNumber)
        drawText(lbl, topLeft = Offset(x - lbl.size.width / 2, bottom + 11.dp.toPx()))
    }

    // Frets, drawn over the inlays.
    for (f in 1..24) {
        val x = fretboardX(startX, boardW, f)
        drawRect(theme.muted.copy(alpha = 0.5f), Offset(x, top - 3.dp.toPx()),
            Size(1.5f.dp.toPx(), bottom - top + 6.dp.toPx()))
    }
    drawRoundRect(                        // nut
        color = theme.ink.copy(alpha = 0.85f),
        topLeft = Offset(startX - 3.dp.toPx(), top - 4.dp.toPx()),
        size = Size(4.dp.toPx(), bottom - top + 8.dp.toPx()),
        cornerRadius = CornerRadius(1.5f.dp.toPx()),
    )

    // Strings, with their open-note names.
    for (s in 1..strings) {
        // Thickness grows from 0.8dp on string 1 to 2.0dp on the last string. With 6 strings, each
        // step adds 0.24dp. The max keeps a single string from dividing by zero.
        val thick = (0.8f + (s - 1) * 1.2f / max(strings - 1, 1)).dp.toPx()
        val y = fretboardY(top, strings, gap, s)
        drawRect(theme.ink.copy(alpha = 0.62f), Offset(startX, y - thick / 2f),
            Size(boardW + right.toPx(), thick))
        caret?.let {
            // Cutting at the first digit drops any octave number from the name.
            val name = PickedNote.noteName(it.openPitch(s)).takeWhile { c -> !c.isDigit() }
            val sty = if (s == it.string) stringName.copy(color = theme.mark) else stringName
            val lbl = measurer.measure(name, sty)
            drawText(lbl, topLeft = Offset(12.dp.toPx(), y - lbl.size.height / 2))
        }
    }

    // Notes before and after the caret, skipping spots already taken by the current notes:
    // rings for the ones before, faint dots for the ones after.
    caret?.let {
        // The ring is 1dp smaller than a filled dot.
        val ring = r.toPx() - 1.dp.toPx()
        // Spots that also hold a current note are skipped, so no ring or faint dot shows under a
        // filled dot.
        it.before.filter { t -> it.notes.none { n -> n.string == t.string && n.fret == t.fret } }.forEach { t ->
            drawCircle(theme.muted.copy(alpha = 0.7f), ring, Offset(fretboardSpot(startX, this, boardW, t.fret),
                fretboardY(top, strings, gap, t.string)), style = Stroke(1.2f.dp.toPx()))
        }
        it.after.filter { t -> it.notes.none { n -> n.string == t.string && n.fret == t.fret } }.forEach { t ->
            drawCircle(theme.muted.copy(alpha = 0.34f), ring,
                Offset(fretboardSpot(startX, this, boardW, t.fret), fretboardY(top, strings, gap, t.string)))
        }
    }
    // Current notes: filled dots with their fret numbers, the caret's string in the mark colour.
    caret?.notes?.forEach { n ->
        val c = Offset(fretboardSpot(startX, this, boardW, n.fret), fretboardY(top, strings, gap, n.string))
        val isCaret = n.string == caret.string
        drawCircle(if (isCaret) theme.mark else theme.ink.copy(alpha = 0.88f), r.toPx(), c)
        val sty = if (isCaret) onDot else onOther
        val lbl = measurer.measure(n.fret.toString(), sty)
        drawText(lbl, topLeft = Offset(c.x - lbl.size.width / 2, c.y - lbl.size.height / 2))
    }

    // Hover: ring the spot under the cursor and show what it is.
    if (caret != null) fretboardHover(hover)?.let { (hs, hf) ->
        val hc = Offset(fretboardSpot(startX, this, boardW, hf), fretboardY(top, strings, gap, hs))
        drawCircle(theme.mark, r.toPx(), hc, style = Stroke(1.5f.dp.toPx()))
        val tag = measurer.measure("Fret $hf · ${PickedNote.noteName(caret.pitch(hs, hf))}", hoverText)
        // The label sits 14dp right of the spot, but is pulled left so it ends 6dp inside the
        // right edge.
        val tx = (hc.x + 14.dp.toPx()).coerceAtMost(size.width - tag.size.width - 6.dp.toPx())
        // The label is centred on the spot and kept within the canvas height.
        val ty = (hc.y - tag.size.height / 2).coerceIn(0f, size.height - tag.size.height)
        drawRoundRect(theme.raised,
            topLeft = Offset(tx - 5.dp.toPx(), ty - 1.dp.toPx()),
            size = Size(tag.size.width + 10.dp.toPx(), tag.size.height + 2.dp.toPx()),
            cornerRadius = CornerRadius(4.dp.toPx()))
        drawText(tag, topLeft = Offset(tx, ty))
    }
}
