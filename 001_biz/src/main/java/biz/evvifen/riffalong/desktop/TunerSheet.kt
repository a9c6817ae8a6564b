/*
 * Shows a popup tuner that compares the pitch heard on the microphone with a target string, then
 * draws a needle and a hint. A TunerEngine is remembered for the sheet's life and run in a
 * LaunchedEffect; the sheet reads its frequency and failed flag on each recomposition. The heard
 * frequency becomes a fractional MIDI note, and the target is taken from the transposed string
 * list, either the locked string or the nearest one. The difference gives the cents that drive the
 * needle and the text. Clicking a string pill toggles the lock and plucks that note through the
 * player.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.practice.Instrument
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.PickedNote
import biz.evvifen.riffalong.tabs.TabController
import biz.evvifen.riffalong.theme.theme
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * A tuner for what the song needs right now: the shown track's tuning (standard without a tab),
 * moved by the song's pitch. It listens to the microphone and takes the nearest string, or the
 * one clicked, which also plays that string's note.
 */
@Composable
fun TunerSheet(c: SongController) {
    val engine = remember { TunerEngine() }
    // Keyed on the remembered engine, so run starts once when the sheet appears and its coroutine
    // is cancelled when the sheet leaves composition.
    LaunchedEffect(engine) { engine.run() }
    // Collected as state, so a pitch change recomposes the sheet and moves every string by the new
    // semitone count.
    val semitones by c.player.semitones.collectAsState()
    // Null for a percussion track, a track with an empty tuning or no matching track, which sends
    // the next line to the instrument's standard notes.
    val track = c.tab.tracks.firstOrNull { it.id == c.shownTrackId }?.takeIf { !it.isPercussion && it.tuning.isNotEmpty() }
    // MIDI notes, highest string first, as tabs list them.
    val strings = (track?.tuning ?: if (c.instrument == Instrument.Bass) listOf(43, 38, 33, 28) else listOf(64, 59, 55, 50, 45, 40))
        .map { it + semitones }
    // 1-based, counted from the highest string; null follows whatever is played.
    var locked by remember { mutableStateOf<Int?>(null) }

    // Frequency to a fractional MIDI note, 69 + 12·log2(f/440): 440 Hz gives 69, and 82.41 Hz
    // gives about 40.0, the low E. This is null while the engine has no frequency.
    val heard = engine.frequency?.let { 69 + 12 * ln(it / 440.0) / ln(2.0) }
    // A lock that no longer fits the list, such as string 6 after a switch to a four-string track,
    // gives null from getOrNull, so the nearest string is used instead.
    val target = locked?.let { strings.getOrNull(it - 1) }
        ?: heard?.let { note -> strings.minByOrNull { abs(it - note) } }
    // Semitones times 100, rounded: heard 40.12 against target 40 gives 12 cents. It stays null
    // unless both a pitch and a target are known.
    val cents = if (heard != null && target != null) ((heard - target) * 100).roundToInt() else null

    // Dismissing the popup only clears showingTuner; it does not touch the engine, which stops
    // with its LaunchedEffect.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = { c.showingTuner = false },
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(420.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Tuner", style = Type.hero, modifier = Modifier.fillMaxWidth())
            // Reversed so the tuning name is built from the lowest string up.
            Text(TabController.TrackInfo.tuningName(strings.reversed()), style = Type.small, modifier = Modifier.fillMaxWidth())
            // A dash shows when nothing is locked and nothing is heard.
            Text(target?.let { PickedNote.noteName(it) } ?: "–", style = Type.hero)
            // The needle: centred when in tune, half the width either side at 50 cents.
            Box(Modifier.width(240.dp).height(18.dp).background(Ui.hover, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                Box(Modifier.width(2.dp).fillMaxHeight().background(Ui.hairline))
                if (cents != null) {
                    // Each cent moves the mark 2.4 dp, so 30 cents sits 72 dp right of centre. The
                    // colour switches to theme.mark within ±5 cents, the same band the text calls
                    // in tune.
                    Box(
                        Modifier.offset(x = (cents.coerceIn(-50, 50) * 2.4f).dp).width(4.dp).fillMaxHeight()
                            .background(if (abs(cents) <= 5) theme.mark else theme.accent, RoundedCornerShape(2.dp)),
                    )
                }
            }
            // The order matters: a microphone failure is reported before the "Play a string."
            // case.
            Text(
                when {
                    engine.failed -> "Riffalong can't hear a microphone."
                    cents == null -> "Play a string."
                    abs(cents) <= 5 -> "In tune"
                    // Negative cents mean the note is flat, so the text says tune up; positive
                    // values get an explicit plus sign in the branch below.
                    cents < 0 -> "$cents cents: tune up"
                    else -> "+$cents cents: tune down"
                },
                style = Type.body.copy(color = theme.muted),
            )
            // Lowest string on the left, as you look down at the guitar.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Numbers count down, for example 6, 5, … 1 for six strings, so string 1 (the
                // highest) ends up on the right.
                for (number in strings.indices.reversed().map { it + 1 }) {
                    // The index is one less because string numbers are 1-based from the highest
                    // string.
                    val note = strings[number - 1]
                    // The label keeps the note name up to its first digit, dropping the octave.
                    WordPill(
                        PickedNote.noteName(note).takeWhile { !it.isDigit() },
                        {
                            // Clicking the locked string unlocks it; any other click locks that
                            // string. Only a click that leaves a lock plucks the note.
                            locked = if (locked == number) null else number
                            if (locked != null) c.player.pluck(note)
                        },
                        Modifier.probe("tuner.string.$number"),
                        active = locked == number,
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Done clears showingTuner, the same as dismissing.
                PrimaryButton("Done", { c.showingTuner = false })
            }
        }
    }
}
