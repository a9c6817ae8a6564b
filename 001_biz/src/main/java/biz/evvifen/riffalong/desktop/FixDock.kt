package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.PickedNote
import biz.evvifen.riffalong.theme.theme
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

private const val FRETS = 24

val NECK_TOP: Dp = 13.dp
val NECK_BOTTOM: Dp = 26.dp
/**
 * Fixes the height of the fretboard row; the fretboard fills this height rather than sizing
 * itself.
 */
val NECK_HEIGHT: Dp = 170.dp

/** Note lengths (denominator) with their labels. */
private val LENGTHS: List<Pair<Int, String>> = listOf(
    1 to "Whole note",
    2 to "Half note",
    4 to "Quarter note",
    8 to "Eighth note",
    16 to "16th note",
    32 to "32nd note",
)

/** Techniques as (key, label, short mark). */
private val TECHNIQUES: List<Triple<String, String, String>> = listOf(
    Triple("hammer", "Hammer", "H"),
    Triple("slide", "Slide", "S"),
    Triple("bend", "Bend", "B"),
    Triple("vibrato", "Vibrato", "V"),
    Triple("palm", "Palm", "P"),
    Triple("ring", "Ring", "I"),
    Triple("dead", "Dead", "X"),
    Triple("ghost", "Ghost", "O"),
    Triple("tie", "Tie", "L"),
    Triple("harmonic", "Harmonic", "Y"),
)

/** A fixed fretboard panel: the header above, the fretboard and the tools side by side below. */
@Composable
fun FixPanel(state: DesktopState, c: SongController) {
    // Read once and passed to the header, fretboard and tools, so all three use the same caret
    // value in this composition.
    val caret = state.editor.caret
    Column(
        Modifier.fillMaxWidth().background(theme.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FixHeader(state, c, caret)
        // The fretboard takes the width the tools leave over.
        Row(
            Modifier.fillMaxWidth().height(NECK_HEIGHT),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Compose measures weighted children after unweighted ones, so FixTools keeps its own
            // width even though it comes second. The clip follows the sizing, so the 12dp corners
            // apply to the full neck.
            Fretboard(state, caret, Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(12.dp)).probe("neck"))
            FixTools(state, caret)
        }
    }
}

@Composable
private fun FixHeader(state: DesktopState, c: SongController, caret: Caret?) {
    val editor = state.editor
    Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.padding(start = 4.dp).weight(1f)) {
            Text(
                when {
                    // The missing-tab-file case is checked first, so a song with no tab never gets
                    // the pick-a-track hint.
                    caret == null && c.song.tabFileName == null -> "This song has no tab to fix yet"
                    caret == null -> "This track has no tab to fix. Pick a guitar or bass track"
                    // Strings are counted from the other end: with 6 strings, caret.string 6 reads
                    // as "String 1".
                    caret.fret != null -> "String ${caret.strings - caret.string + 1}, fret ${caret.fret}"
                    else -> "String ${caret.strings - caret.string + 1}, no note"
                },
                style = Type.heading, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // What the caret is over, in plain words beside its location. Only while
            // a caret is up; with none, the dock shows no location at all.
            val notice = editor.notice
            // A pending notice replaces the caret description whenever a caret is up.
            val described = caret?.let { notice ?: when {
                // barFill is 0 for an exactly full bar, positive when it runs long and negative
                // when short. It is negated for the words, so -2 reads as "2 … short".
                it.barFill == 0 -> listOfNotNull(
                    it.pitch?.let(PickedNote::noteName),
                    "Bar ${it.bar + 1}, beat ${it.beat + 1} of ${it.beats}",
                    if (it.range > 0) "${it.range} beats selected" else null,
                ).joinToString(" · ")
                it.barFill > 0 -> "This bar is ${lengthWords(it.barFill)} too long."
                else -> "This bar is ${lengthWords(-it.barFill)} short."
            } }
            described?.let {
                Text(it, style = Type.small.copy(color = when {
                    notice != null -> theme.ink
                    // Muted for a full bar, accent for one too long or too short.
                    caret?.barFill == 0 -> theme.muted
                    else -> theme.accent
                }), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Hear what is written at the caret in two voices, the note from the
        // fretboard and whatever is beneath from the mix.
        WordPill("Tab", {
            caret?.pitch?.let(c.player::pluck)
        }, vector = Icons.guitar, title = "Hear the tab's note", enabled = caret?.pitch != null)
        WordPill("Song", {
            caret?.time?.let(c::hearRecording)
        }, vector = Icons.waveform, title = "Hear the song here",
            key = "Enter", enabled = caret?.time != null && c.hasAudio)
        ToolButton(Icons.undo, "Undo", editor::undo, enabled = editor.canUndo,
            shortcut = "$MOD Z")
        ToolButton(Icons.redo, "Redo", editor::redo, enabled = editor.canRedo,
            shortcut = "$MOD ⇧ Z")
        PrimaryButton("Done", { state.switchTo(Mode.Play) }, Modifier.probe("done"),
            shortcut = "E")
    }
}

/**
 * The top dock — note lengths, the techniques, and the note editor's
 * beat commands.
 */
@Composable
private fun FixTools(state: DesktopState, caret: Caret?) {
    val editor = state.editor
    // With no caret, every control is disabled and none shows as active.
    val enabled = caret != null

    Column(Modifier.width(430.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for ((value, label) in LENGTHS) {
                LengthTile(value, caret != null && caret.duration == value, { editor.setDuration(value) }, label)
            }
            // A gap, so the lengths read as their own group.
            Box(Modifier.width(6.dp))
            WordPill(
                "Dotted", editor::toggleDot, active = caret != null && caret.dots > 0,
                enabled = enabled, help = "Half as long again", ghost = ".", width = 30.dp,
            )
            WordPill(
                "Rest", editor::toggleRest, active = caret != null && caret.rest,
                enabled = enabled, help = "Clear this beat", ghost = "R", width = 30.dp,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Techniques are laid out in rows of at most five, and each tile takes weight(1f), so
            // tiles share their row's width equally; a short last row gets wider tiles.
            for (row in TECHNIQUES.chunked(5)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for ((id, title, key) in row) {
                        TechniqueTile(
                            title, key,
                            on = caret != null && id in caret.techniques,
                            enabled = caret != null && (caret.fret != null || caret.range > 0),
                            onClick = { editor.toggle(id) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // The beat commands in their own row.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            WordPill("Insert beat", editor::insertBeat, enabled = enabled,
                help = "A new beat after this one", ghost = "Ins", width = 30.dp)
            // Disabled on the last remaining beat, so a bar can never be left with no beats.
            WordPill("Delete beat", editor::deleteBeat, enabled = caret != null && caret.beats > 1,
                help = "Remove this beat", ghost = "⇧ Del", width = 30.dp)
        }
    }
}

// Spoken name of a note length given in ticks
private fun lengthWords(ticks: Int): String = when (ticks) {
    // A quarter note is 960 ticks. Each plain length halves or doubles the next one, and a dotted
    // length is 1.5 times its base, e.g. 720 = 480 × 1.5. Any other count reads as "a little".
    120 -> "a 32nd note"
    240 -> "a sixteenth note"
    360 -> "a dotted sixteenth note"
    480 -> "an eighth note"
    720 -> "a dotted eighth note"
    960 -> "a quarter note"
    1440 -> "a dotted quarter note"
    1920 -> "a half note"
    2880 -> "a dotted half note"
    3840 -> "a whole note"
    else -> "a little"
}

/**
 * Tile showing a note length; its tooltip shows the label and the +/− keys.
 */
@Composable
private fun LengthTile(value: Int, on: Boolean, onClick: () -> Unit, label: String) {
    // One interaction source feeds hover, keyboard focus and the click, so all three react to the
    // same pointer and focus events.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused = keyboardFocus(source)
    val shape = RoundedCornerShape(8.dp)
    Tip(label, "+  −") {
        // The hover layer is drawn over the base colour and only appears while the tile is on.
        Row(
            Modifier
                .height(30.dp)
                .clip(shape)
                .background(if (on) Ui.on else theme.raised)
                .background(if (hovered && on) Ui.hover else Color.Transparent)
                .controlFocusRing(focused, shape)
                .clickable(source, null, onClickLabel = label, onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tint = if (on) theme.ink else theme.muted.copy(alpha = 0.45f)
            Image(
                painterResource("music-note.svg"), "", Modifier.size(12.dp),
                colorFilter = ColorFilter.tint(tint),
            )
            // Tabular figures ("tnum") give every digit the same width, so the tile keeps its
            // width as the value changes.
            Text(
                NoteLengthFigure.display(value),
                style = Type.small.copy(color = tint, fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Toggle tile for a technique, with its key hint on the right.
 */
@Composable
private fun TechniqueTile(
    title: String,
    key: String,
    on: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused = keyboardFocus(source)
    val shape = RoundedCornerShape(8.dp)
    // Disabled is checked first, so a disabled tile that is on still shows muted ink.
    val ink = when {
        !enabled -> theme.muted.copy(alpha = 0.5f)
        on -> theme.mark
        else -> theme.ink
    }
    // Hover highlight and hand cursor follow the same enabled flag as the clickable.
    Row(
        Modifier
            .then(modifier.probe("tile.$title"))
            .height(30.dp)
            .clip(shape)
            .background(if (on) Ui.on else theme.raised)
            .background(if (hovered && enabled) Ui.hover else Color.Transparent)
            .controlFocusRing(focused, shape)
            .clickable(
                source, null,
                enabled = enabled, onClickLabel = title, onClick = onClick,
            )
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight and single unwrapped line let the title take the free width and cut off long
        // names, keeping the key hint at the right edge.
        Text(
            title, Modifier.weight(1f),
            softWrap = false, maxLines = 1,
            style = Type.small.copy(color = ink, fontWeight = FontWeight.Medium),
        )
        Text(
            key,
            maxLines = 1,
            style = Type.small.copy(
                color = theme.muted.copy(alpha = if (enabled) 0.8f else 0.4f),
                fontSize = 10.sp,
            ),
        )
    }
}

/**
 * A small note-value symbol — head, stem and flags — drawn in the given colour.
 */
@Composable
private fun NoteValue(value: Int, color: Color) {
    Canvas(Modifier.size(16.dp, 22.dp)) {
        // Head low on the left, stem up its right side, one flag per halving.
        val headR = size.width * 0.22f
        // The head touches the bottom edge of the canvas.
        val head = Offset(size.width * 0.4f, size.height - headR)
        val stemX = head.x + headR
        drawCircle(color, headR, head)
        drawLine(color, Offset(stemX, head.y), Offset(stemX, 0f), strokeWidth = 1.5f)
        // One flag per halving, floor(log2(value)): 2 gives 1, 8 gives 3, 6 rounds down to 2, and
        // 1 or less gives none.
        val flags = if (value > 1) 31 - Integer.numberOfLeadingZeros(value) else 0
        repeat(flags) { i ->
            val y = i * size.height * 0.2f
            drawLine(color, Offset(stemX, y), Offset(size.width, y + size.height * 0.15f), strokeWidth = 1.5f)
        }
    }
}

/**
 * Fret position → normalised distance from the nut under equal
 * temperament: fret `n` sits at `1 - 2^(-n/12)` of the scale length,
 * scaled so the drawn neck runs from 0 to 1.
 */
private fun wire(fret: Int): Float {
    // The divisor is a constant, so positions rise with fret and fret 0 maps to 0.
    return ((1 - 2.0.pow(-fret / 12.0)) / (1 - 2.0.pow(-2.0500000000000003))).toFloat()
}

// Body of the length tile: a hoverable, focusable box holding a note value.
@Composable
private fun lengthTileContent(
    shape: RoundedCornerShape,
    on: Boolean,
    focused: Boolean,
    source: MutableInteractionSource,
    label: String,
    onClick: () -> Unit,
    hovered: State<Boolean>,
    value: Int,
) {
    // Clip precedes both backgrounds so the fills keep the rounded shape. The hover tint is drawn
    // over the on/raised fill, so a hovered selected tile still shows as selected. Indication is
    // null because hover and focus feedback come from the tint and focus ring.
    Box(
        modifier = Modifier.size(32.dp, 30.dp).clip(shape)
            .background(if (on) Ui.on else theme.raised)
            .background(if (hovered.value) Ui.hover else Color.Transparent)
            .controlFocusRing(focused, shape)
            .clickable(
                interactionSource = source,
                indication = null,
                onClickLabel = label,
                onClick = onClick,
            )
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center,
    ) {
        // The ink colour follows the fill, using mark over the on background and ink over raised.
        NoteValue(value, if (on) theme.mark else theme.ink)
    }
}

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
    for (f in 1..FRETS) {
        if (x < start + board * wire(f)) {
            return f
        }
    }
    // Pointers past the 24th wire still land on fret 24.
    return FRETS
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
    val line = round((p.y - top) / gap).toInt().coerceIn(0, count - 1)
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
        val y = stringY(top, strings, gap, it.string) - gap / 2f
        drawRect(theme.mark.copy(alpha = 0.10f), Offset(0f, y), Size(size.width, gap))
    }

    // Fret inlays (single dot, double at 12 and 24), each with its fret number below.
    val inlay = theme.muted.copy(alpha = 0.32f)
    val inlays = listOf(3, 5, 7, 9, 12, 15, 17, 19, 21, 24)
    for (f in inlays) {
        val x = spotX(startX, boardW, f)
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
    for (f in 1..FRETS) {
        val x = fretX(startX, boardW, f)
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
        val y = stringY(top, strings, gap, s)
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
            drawCircle(theme.muted.copy(alpha = 0.7f), ring, Offset(spotX(startX, boardW, t.fret),
                stringY(top, strings, gap, t.string)), style = Stroke(1.2f.dp.toPx()))
        }
        it.after.filter { t -> it.notes.none { n -> n.string == t.string && n.fret == t.fret } }.forEach { t ->
            drawCircle(theme.muted.copy(alpha = 0.34f), ring,
                Offset(spotX(startX, boardW, t.fret), stringY(top, strings, gap, t.string)))
        }
    }
    // Current notes: filled dots with their fret numbers, the caret's string in the mark colour.
    caret?.notes?.forEach { n ->
        val c = Offset(spotX(startX, boardW, n.fret), stringY(top, strings, gap, n.string))
        val isCaret = n.string == caret.string
        drawCircle(if (isCaret) theme.mark else theme.ink.copy(alpha = 0.88f), r.toPx(), c)
        val sty = if (isCaret) onDot else onOther
        val lbl = measurer.measure(n.fret.toString(), sty)
        drawText(lbl, topLeft = Offset(c.x - lbl.size.width / 2, c.y - lbl.size.height / 2))
    }

    // Hover: ring the spot under the cursor and show what it is.
    if (caret != null) hover.value?.let { (hs, hf) ->
        val hc = Offset(spotX(startX, boardW, hf), stringY(top, strings, gap, hs))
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

/**
 * The neck, horizontal — nut on the left, the high string at the top.
 * Hovering tracks the spot under the pointer; presses go to [fretboardTap].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Fretboard(state: DesktopState, caret: Caret?, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    // "tnum" asks for tabular figures, so digits share one width and labels don't shift.
    val fretNumber = TextStyle(color = theme.muted, fontSize = 10.sp, fontFamily = uiFont, fontFeatureSettings = "tnum")
    val onDot = TextStyle(color = theme.onMark, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = uiFont, fontFeatureSettings = "tnum")
    // Same glyph in the ground colour.
    val onOther = onDot.copy(color = theme.ground)
    val stringName = TextStyle(color = theme.muted, fontSize = 11.sp, fontFamily = uiFont)
    // The hover label — the fret and the note that spot holds.
    val hoverText = TextStyle(color = theme.ink, fontSize = 11.sp, fontFamily = uiFont, fontFeatureSettings = "tnum")
    // The spot the pointer sits over, as (string, fret).
    val hover = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Without a caret the neck shows six strings.
    val strings = caret?.strings ?: 6
    // Left of `left` a press picks the string; the neck starts at `nut`.
    val left = 42.dp; val nut = 58.dp; val right = 14.dp

    // Enter computes the hover spot as Move does, so it shows before the pointer first moves; Exit
    // clears it.
    Canvas(
        modifier
            .background(theme.tile)
            // A hand cursor while there is a caret to write to.
            .pointerHoverIcon(if (caret != null) PointerIcon.Hand else PointerIcon.Default)
            .onPointerEvent(PointerEventType.Move) { hoverSpot(strings, NECK_TOP.value, NECK_BOTTOM.value, nut.value, right.value, hover, it) }
            .onPointerEvent(PointerEventType.Enter) { hoverSpot(strings, NECK_TOP.value, NECK_BOTTOM.value, nut.value, right.value, hover, it) }
            .onPointerEvent(PointerEventType.Exit) { clearHover(hover) }
            .pointerInput(strings) { fretboardTap(state, left, strings, NECK_TOP, NECK_BOTTOM, nut, right) }
    ) {
        drawFretboardContent(nut, right, NECK_TOP, NECK_BOTTOM, strings, caret, measurer, fretNumber, stringName, onDot, onOther, hover, hoverText)
    }
}
