package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

/**
 * One press on the fretboard. Left of [left] it moves to that string; on a
 * note already at that string and fret it moves there and deletes it;
 * anywhere else it sets that fret on that string.
 */
suspend fun PointerInputScope.fretboardTap(
    state: DesktopState,
    left: Dp,
    strings: Int,
    topGap: Dp,
    bottomGap: Dp,
    nut: Dp,
    right: Dp,
) = awaitEachGesture {
    val down = awaitFirstDown()
    // Without a caret the press is ignored before any spot is worked out.
    val caret = state.editor.caret ?: return@awaitEachGesture
    val (string, fret) = spotAt(
        strings,
        topGap.value,
        bottomGap.value,
        nut.value,
        right.value,
        down.position,
        size.width.toFloat(),
        size.height.toFloat(),
        density,
        caret.strings,
    )
    // Only the x position decides this, so the computed fret is unused left of the column.
    val opensColumn = down.position.x < left.toPx()
    when {
        opensColumn -> state.editor.moveToString(string)
        // Pressing an existing note deletes it rather than setting the same fret again.
        caret.notes.any { it.string == string && it.fret == fret } -> {
            state.editor.moveToString(string)
            state.editor.deleteNotes()
        }

        else -> state.editor.setFret(string, fret)
    }
}
