/*
 * Draws a horizontal fretboard and feeds pointer input back into it. Pointer moves and enters are
 * mapped through mapPointerFret into a remembered (string, fret) hover cell, which only changes
 * what is drawn. Presses go to fretboardGesture, once per gesture. Each frame draws a few fret
 * wires, then one line and name per string, then the caret's fretted shape as x, o, F1 or dots,
 * and last a highlight for chord instruments. Rows are spaced evenly between the top and bottom
 * gaps, with the lowest string index on the bottom row.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.theme.theme
import kotlin.math.min
import kotlin.math.pow

/**
 * The neck, horizontal — nut on the left, the high string at the top.
 * Hovering tracks the cell under the pointer; presses go to the gesture
 * handler.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Fretboard(state: DesktopState, caret: Caret?, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    // Tabular figures give every digit the same width, so fret numbers and degree labels line up
    // with their positions.
    val fretNumber = TextStyle(color = theme.muted, fontSize = 10.sp, fontFamily = uiFont, fontFeatureSettings = "tnum")
    // Text in the onMark colour stays readable on the ground-coloured centre of the caret's hollow
    // ring.
    val onDot = TextStyle(color = theme.onMark, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = uiFont, fontFeatureSettings = "tnum")
    // Same glyph in the ground colour.
    val onOther = onDot.copy(color = theme.ground)
    val stringName = TextStyle(color = theme.muted, fontSize = 11.sp, fontFamily = uiFont)
    // The hover label — the note that cell holds, drawn inside the cell.
    val hoverText = TextStyle(color = theme.ink, fontSize = 11.sp, fontFamily = uiFont, fontFeatureSettings = "tnum")
    // The cell pointer sits over, as (string, fret).
    val hover = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // With no caret the neck falls back to six strings. This count sets the drawn rows and is also
    // used for hover and gesture mapping.
    val strings = caret?.strings ?: 6
    val left = 42.dp; val nut = 58.dp; val right = 14.dp
    val topGap = NECK_TOP; val bottomGap = NECK_BOTTOM

    Canvas(
        modifier
            .background(theme.tile)
            // A hand cursor while there is a caret to write to.
            .pointerHoverIcon(if (caret != null) PointerIcon.Hand else PointerIcon.Default)
            .onPointerEvent(PointerEventType.Move) { event ->
                mapPointerFret(event.changes.first().position.x, event.changes.first().position.y,
                    size.width.toFloat(), size.height.toFloat(), strings, nut, right, topGap, bottomGap, wire(12))
                    .let { hover.value = it?.toPair() }
            }
            .onPointerEvent(PointerEventType.Enter) { event ->
                mapPointerFret(event.changes.first().position.x, event.changes.first().position.y,
                    size.width.toFloat(), size.height.toFloat(), strings, nut, right, topGap, bottomGap, wire(12))
                    .let { hover.value = it?.toPair() }
            }
            .onPointerEvent(PointerEventType.Exit) { hover.value = null }
            .pointerInput(state, strings) {
                // The block is keyed on state and strings, so the gesture loop restarts with new
                // geometry when either changes.
                awaitEachGesture { fretboardGesture(state, left, strings, topGap, bottomGap, nut, right) }
            }
    ) {
        // String lines start at the nut, which leaves the 58dp to its left for string names and
        // the x, o and F1 markers.
        val neckLeft = nut.toPx()
        val nutX = nut.toPx()
        val neckRight = size.width - right.toPx()
        // NECK_TOP and NECK_BOTTOM are plain numbers and are turned into dp here.
        val top = topGap.dp.toPx()
        val bottom = size.height - bottomGap.dp.toPx()

        // Fret wires. The nut (fret 0) is the heavy bar; past it the wire
        // spacing falls off as 2^(-n/12).
        val span = neckRight - nutX
        // Only these positions get a wire and a number, not every fret.
        listOf(0, 3, 5, 7, 9, 12).forEach { fret ->
            val x = nutX + span * wire(fret)
            // Fret 0 is 5px wide so it reads as the nut; the other wires are 2px.
            drawRect(theme.rule, topLeft = Offset(x, top), size = Size(if (fret == 0) 5f else 2f, bottom - top))
            // Numbers sit 15px above the top string and are shifted 3px left so a digit centres on
            // its wire.
            drawText(measurer, fret.toString(), Offset(x - 3, top - 15), style = fretNumber)
        }

        // String names left of the nut, the high string at the top
        val names = INSTRUMENT_TUNINGS[caret?.instrument]?.namesLowToHigh
            ?.let { if (it.size == strings) it else null }
            ?: TUNINGS.getOrNull(caret?.tuningIndex ?: 0)?.namesLowToHigh
            ?: listOf("E", "A", "D", "G", "B", "E").take(strings)
        // Rows are evenly spaced. With top at 20px and bottom at 170px over 6 strings, rowStep is
        // 30px.
        val rowStep = (bottom - top) / (strings - 1)
        // Dots shrink when rows are tight. At rowStep 30 the row limit is 10.2px, so 10dp is used
        // at density 1.
        val dotR = min(10.dp.toPx(), rowStep * 0.34f)
        // s counts up from the low string. With six strings, row = strings-1-s puts s 0 at the
        // bottom and s 5 at the top; the conditional gives the same value in both branches.
        for (s in 0 until strings) {
            // row 0 is the top line, which is the HIGH string
            val row = if (strings - 1 - s == 0) 0 else strings - 1 - s
            val ry = top + rowStep * row
            drawLine(theme.rule.copy(alpha = 0.6f), Offset(neckLeft, ry), Offset(neckRight, ry))
            // names is indexed by s, so it must be in the low-to-high order of the tuning lists.
            drawText(measurer, names[s], Offset(6f, ry - 7), style = stringName)
            if (caret == null) continue
            // Strings with no entry in the caret's frets get only their line and name.
            val f = caret.data?.frets?.getOrNull(s) ?: continue
            when {
                f == MUTED -> drawText(measurer, "x", Offset(neckLeft - 17, ry - 7), style = stringName)
                // An open string listed in left shows F1 further out instead of o.
                f == 0 && caret.data?.left?.contains(s) == true ->
                    drawText(measurer, "F1", Offset(neckLeft - 94, ry - 6), style = stringName)
                f == 0 -> drawText(measurer, "o", Offset(neckLeft - 17, ry - 7), style = stringName)
                else -> {
                    // The dot sits halfway between wire f-1 and wire f, at nutX +
                    // span*(wire(f)+wire(f-1))/2, so it marks the cell rather than the wire.
                    val cx = nutX + span * wire(f) - span * (wire(f) - wire(f - 1)) / 2
                    // The caret's own cell gets a hollow ring.
                    val hit = caret.string == s && caret.fret == f && caret.data?.frets != null
                    drawCircle(theme.onMark, dotR, Offset(cx, ry))
                    // For the caret's cell, a ground-coloured centre at 0.78 of the radius and a
                    // 2px onMark outline turn the solid dot into a ring.
                    if (hit) {
                        drawCircle(theme.ground, dotR * 0.78f, Offset(cx, ry))
                        drawCircle(theme.onMark, dotR * 0.78f, Offset(cx, ry), style = Stroke(2f))
                    }
                    val gd = caret.data?.gripDegree
                    // The label colour follows the fill: onDot on the ring's ground-coloured
                    // centre, and onOther in the ground colour on a solid dot.
                    if (gd != null) drawText(measurer, degreeLabel(gd, caret.keyRoot, caret.keyMode),
                        Offset(cx - 6, ry - 8), style = if (hit) onDot else onOther)
                    // Without a degree label, the hovered cell shows the note it holds.
                    else hover.value?.takeIf { (hs, hf) -> hs == s && hf == f && hf in 1..24 }
                        ?.let { (hs, hf) ->
                            val stdPc = java.lang.Math.floorMod(INSTRUMENT_TUNINGS[caret.instrument]?.midiLowToHigh
                                ?.getOrNull(hs) ?: return@let, 12)
                            // floorMod folds the open string's MIDI pitch to a pitch class from 0
                            // to 11, even for negative values. For example, 40 gives 4, and at
                            // fret 3 the index is 7. The label needs frets 1 to 24, appears only
                            // over a cell that already has a dot, and is skipped for instruments
                            // without a MIDI list.
                            drawText(measurer, NOTE_NAMES[(stdPc + hf) % 12],
                                Offset(cx - 6, ry - 7), style = hoverText)
                        }
                }
            }
        }

        // For a chord instrument, every string line is highlighted; an open
        // caret string also marks the nut.
        if ((caret?.instrument) != null && !caret.singleNote) {
            // If the caret's own string is open, the nut gets marks below.
            val open = caret.data?.frets?.getOrNull(caret.string) == 0
            for (s in 0 until caret.strings) {
                val row = if (caret.strings - 1 - s == 0) 0 else caret.strings - 1 - s
                val ry = top + rowStep * row
                // This thicker half-alpha line is drawn after the per-string pass, so it lies over
                // the plain string line.
                drawLine(theme.onMark.copy(alpha = 0.5f), Offset(neckLeft, ry), Offset(neckRight, ry),
                    strokeWidth = 2.5f, cap = StrokeCap.Round)
                // A ground-coloured disc on the nut at each row marks that the caret string is
                // open.
                if (open) drawCircle(theme.ground, dotR * 0.78f, Offset(neckLeft, ry))
            }
        }
    }
}
