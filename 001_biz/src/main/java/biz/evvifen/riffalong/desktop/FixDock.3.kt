package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The note lengths offered, each with its label. */
private val LENGTHS = listOf(1 to "Whole", 2 to "Half", 4 to "4th", 8 to "8th", 16 to "16th")

/**
 * Each entry is the id passed to editor.toggle and looked up in caret.techniques, then the title
 * and its key hint.
 */
private val TECHNIQUES = listOf(
    Triple("h", "Slide", "/"), Triple("v", "Vibrato", "~"), Triple("b", "Bend", "⤴"),
)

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
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for ((value, label) in LENGTHS) {
                LengthTile(value, caret != null && caret.duration == value, { editor.duration = value }, label)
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
