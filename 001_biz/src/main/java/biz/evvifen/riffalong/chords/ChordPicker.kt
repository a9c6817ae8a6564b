/*
 * Shows a bottom sheet where the player replaces a detected chord with a chosen root and quality,
 * previews its name in the target key, and can listen to it or save it. Root and quality live in
 * remembered state seeded from the detection, and a null root stands for "no chord". The chip
 * sections write clicks back into that state. Section measures its width and passes a chip width
 * down through a composition local that each Chip reads, so chips only fit the grid inside a
 * Section. strumNotes turns a label into a short rising list of MIDI pitches.
 */
package biz.evvifen.riffalong.chords

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.core.ChordLabel
import biz.evvifen.riffalong.core.Key
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.BorderedButton

/** The chord qualities offered, in picker order. */
private val qualities =
    listOf(
        ChordLabel.Quality.major,
        ChordLabel.Quality.minor,
        ChordLabel.Quality.dominant7,
        ChordLabel.Quality.minor7,
        ChordLabel.Quality.major7,
        ChordLabel.Quality.power,
        ChordLabel.Quality.sus4,
        ChordLabel.Quality.sus2,
        ChordLabel.Quality.dim,
        ChordLabel.Quality.aug,
        ChordLabel.Quality.seventhSus4,
        ChordLabel.Quality.halfDim7,
        ChordLabel.Quality.dim7,
        ChordLabel.Quality.ninth,
    )

/**
 * Fallback chip width, used only when a Chip is composed outside a Section's provider.
 */
private val LocalChipWidth = compositionLocalOf { 52.dp }

/**
 * Lets a player correct a detected chord: pick any root and quality, preview it, and
 * save the fix.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChordPicker(
    target: ChordFixTarget,
    onListen: (ChordLabel) -> Unit,
    onSave: (ChordLabel) -> Unit,
    onDismiss: () -> Unit,
) {
    val detected = target.detected
    val key = target.key
    var root by remember { mutableStateOf(detected.root) }
    // A detected quality the picker does not offer is reduced to its simple form so that some Type
    // chip can show as selected. When that happens, chosen may differ from detected at once, which
    // enables Save before any tap.
    var quality by remember {
        mutableStateOf(if (detected.quality in qualities) detected.quality else detected.quality.simple)
    }
    // A null root means "no chord"; the quality state is kept, so picking a root again restores
    // the earlier type.
    val chosen = root?.let { ChordLabel(it, quality) } ?: ChordLabel.noChord
    // Drives both the Save button's enabled flag and its colour.
    val changed = chosen != detected

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = theme.ground,
    ) {
        Column(
            (Modifier)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            // Header: dismiss on the left, the title, and Save on the right (enabled once changed).
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onDismiss) { Text("Cancel") }
                Text(
                    "Fix this chord",
                    Modifier.weight(1f),
                    color = theme.ink,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                TextButton(
                    {
                        // The label is handed to onSave before the sheet is closed, so the caller
                        // gets the value while the picker is still composed.
                        onSave(chosen)
                        onDismiss()
                    },
                    enabled = changed,
                ) {
                    // Marked once the picker differs from the detection; muted until then.
                    Text("Save", color = if (changed) theme.mark else theme.muted, fontWeight = FontWeight.SemiBold)
                }
            }
            Column(
                (Modifier).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The big preview with the listen button beside it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        chosen.name(key, false),
                        color = theme.mark,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.displaySmall,
                    )
                    Spacer(Modifier.weight(1f))
                    // No sound for "No chord".
                    if (root != null) {
                        BorderedButton({ onListen(chosen) }) { Text("Listen") }
                    }
                }

                Section("Root") {
                    // Pitch classes 0–11, each spelled by the target key rather than by a fixed
                    // sharp or flat table.
                    for (pitchClass in 0 until 12) {
                        val selected = root == pitchClass
                        Chip(
                            text = key.spell(pitchClass),
                            selected = selected,
                            onClick = { root = pitchClass },
                        )
                    }
                }

                Section("Type") {
                    for (q in qualities) {
                        // Type chips always need a root to name themselves. When "No chord" is
                        // active they borrow the detected root, or 0 if the detection has none, so
                        // the labels stay readable.
                        val label = ChordLabel(root ?: detected.root ?: 0, q).name(key, false)
                        Chip(
                            text = label,
                            selected = (root != null && quality == q),
                            onClick = {
                                quality = q
                                if (root == null) root = detected.root ?: 0
                            },
                        )
                    }
                }

                // Acts as the third choice beside the two chip grids. Clearing root here hides
                // Listen and unselects every chip.
                Row(
                    (Modifier).clickable(role = Role.RadioButton) { root = null }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val empty = (root == null)
                    Icon(
                        if (empty) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                        contentDescription = null,
                        tint = if (empty) theme.mark else theme.muted,
                    )
                    Text("No chord here", Modifier.padding(start = 8.dp), color = if (empty) theme.mark else theme.ink)
                }
            }
        }
    }
}

/**
 * One picker section: a title over a chip grid of six chips per row. Each chip gets the
 * available width less the five 8.dp gaps, split six ways, less 1.dp.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = theme.muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        BoxWithConstraints {
            // The width is set so six chips and five 8.dp gaps fill a row. For example, maxWidth
            // 360.dp gives (360 − 40) / 6 − 1 ≈ 52.33.dp. Six chips plus gaps then take about
            // 354.dp, and the spare 6.dp keeps rounding from pushing a sixth chip onto a new row.
            val width = (maxWidth - 8.dp * 5) / 6 - 1.dp
            CompositionLocalProvider(LocalChipWidth provides width) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = 6,
                ) {
                    content()
                }
            }
        }
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Read from the nearest Section; this is why Chip takes no width parameter.
    val width = LocalChipWidth.current
    Box(
        (Modifier)
            .width(width)
            .heightIn(min = 44.dp)
            .background(if (selected) theme.mark else theme.raised, shape = RoundedCornerShape(10.dp))
            .semantics { this.selected = selected }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) theme.onMark else theme.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
        )
    }
}

/**
 * Up to five notes of [this] chord, rising from its bass placed just above low E (MIDI 40)
 * and no higher than 69; empty when there is no chord.
 */
internal val ChordLabel.strumNotes: List<Int>
    get() {
        val chordRoot = root ?: return emptyList()
        // The bass, or the root if there is no bass, goes on the lowest such pitch at or above
        // MIDI 40. Adding 12 keeps the result non-negative for pitch classes below E. For example,
        // A (9) gives 40 + 5 = 45, E (4) gives 40, and C (0) gives 40 + 8 = 48.
        val low = 40 + (((bass ?: chordRoot) - 4 + 12) % 12)
        // Intervals are folded to pitch classes, so any extension above an octave is matched in
        // whatever octave it appears.
        val chordTones = quality.intervals.map { (chordRoot + it) % 12 }.toSet()
        // The bass note always comes first, even when its pitch class is not one of the chord
        // tones.
        val notes = mutableListOf(low)
        var pitch = low + 1
        while (notes.size < 5 && pitch <= 69) {
            // A note is added only if it is a chord tone at least three semitones above the last
            // note taken, which keeps the voicing spread out. For example, C major from 48 uses
            // tones {0, 4, 7} and takes 52, 55, 60 and 64, which gives 48, 52, 55, 60, 64.
            if (pitch % 12 in chordTones && pitch - notes.last() >= 3) notes += pitch
            pitch++
        }
        // The list can hold fewer than five notes when pitch 69 is passed before enough chord
        // tones are found.
        return notes
    }
