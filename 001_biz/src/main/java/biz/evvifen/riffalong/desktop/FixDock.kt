package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme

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
