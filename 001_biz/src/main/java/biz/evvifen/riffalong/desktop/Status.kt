/*
 * Draws the window's one-line status prompt, the keyboard shortcuts popup and the macOS menu bar.
 * Prompt reads flags from DesktopState and the SongController and shows at most one strip, picked
 * in a fixed order. Each strip's buttons call back into the controller, and they usually clear the
 * flag that raised the strip. ShortcutsSheet lays the three static shortcut lists side by side
 * through ShortcutColumn and closes by clearing state.showShortcuts. NativeMenus maps menu items
 * onto DesktopState actions, and it enables Undo and Redo only in Fix mode.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme

/**
 * One strip at a time: a failed edit, the sync's two questions, the "got it" check, or the offer
 * to mark tricky bars. Shows nothing when none of them applies.
 */
@Composable
fun Prompt(state: DesktopState, c: SongController) {
    // These are copied into locals so that the null checks in the when below let their branches
    // use them as non-null values.
    val suggestion = c.trickySuggestion
    val adjusting = c.adjusting
    // The branches are checked top to bottom and the first true one wins, so an edit error hides a
    // pending sync, and a pending sync hides the adjust, got-it and tricky prompts. If none match,
    // nothing is composed.
    when {
        state.editor.error != null -> Strip("Couldn't make that change: ${state.editor.error}", theme.accent)

        // A non-null syncAudioTime means a manual sync is waiting for a click. Auto cancels that
        // sync before running auto sync with replacingPoints, and it is disabled while an auto
        // sync is already running.
        c.tab.syncAudioTime != null -> Strip(
            text = "Click the note you just heard",
            actions = {
                WordPill(
                    label = "Auto",
                    onClick = { c.tab.cancelSync(); c.runAutoSync(replacingPoints = true) },
                    enabled = !c.autoSyncing,
                )
                WordPill("Waveform", onClick = c::openSyncEditor, icon = Icons.waveform, semantics = "Line up on the waveform", shortcut = "W")
                WordPill("Cancel", onClick = { c.tab.cancelSync() }, shortcut = "Esc")
            },
        )

        // The bar index is zero-based and is shown plus one, so bar 0 reads "Bar 1 synced". When
        // the point has no bar, the generic note wording is used.
        adjusting != null -> Strip(
            text = adjusting.point.bar?.let { "Bar ${it + 1} synced. Does the cursor land on it?" } ?: "Synced. Does the cursor land on the note?",
            actions = {
                WordPill("Earlier", onClick = { c.nudgeSync(-1) })
                WordPill("Later", onClick = { c.nudgeSync(+1) })
                WordPill("Undo", onClick = c::undoAdjust)
                PrimaryButton("Done", onClick = c::doneAdjusting)
            },
        )

        // Both buttons clear askingGotIt, which removes this strip on the next composition. Only
        // "Got it" also calls gotItSong.
        c.askingGotIt -> Strip(
            text = "Got it? You've played all of ${c.song.title}.",
            actions = {
                PrimaryButton("Got it", onClick = { c.askingGotIt = false; c.gotItSong() })
                WordPill("Not yet", onClick = { c.askingGotIt = false })
            },
        )

        suggestion != null -> {
            // The suggestion's first and last values are zero-based bars. For example, 3..5 reads
            // "bars 4–6", and 7..7 collapses to "bar 8".
            val range = if (suggestion.first == suggestion.last) "bar ${suggestion.first + 1}"
            else "bars ${suggestion.first + 1}–${suggestion.last + 1}"
            Strip(
                text = "Mark $range as tricky?",
                actions = {
                    PrimaryButton("Mark", onClick = { c.trickySuggestion = null; c.markTricky(suggestion) })
                    WordPill("Not now", onClick = { c.trickySuggestion = null })
                },
            )
        }
    }
}

@Composable
private fun Strip(text: String, color: Color = theme.ink, actions: @Composable () -> Unit = {}) {
    // Modifier order matters here. The first padding sits outside the rounded background and gives
    // the strip a margin, while the padding after background insets the content inside it.
    Row(
        Modifier.fillMaxWidth().padding(8.dp)
            .background(theme.raised, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1 lets the text take all the width the actions leave, which pushes the
        // buttons to the right edge. maxLines = 1 keeps the strip one line tall.
        Text(text, style = Type.heading.copy(color = color), modifier = Modifier.weight(1f), maxLines = 1)
        actions()
    }
}

/**
 * A popup listing the keyboard shortcuts.
 */
@Composable
fun ShortcutsSheet(state: DesktopState) {
    // focusable = true lets the popup take keyboard input. A dismiss request, such as a click
    // outside, only clears state.showShortcuts.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = { state.showShortcuts = false },
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Keyboard shortcuts", style = Type.hero)
            Row(horizontalArrangement = Arrangement.spacedBy(34.dp)) {
                ShortcutColumn("Playing", PLAYING)
                ShortcutColumn("Fixing notes", FIXING)
                ShortcutColumn("Everywhere", WINDOW)
            }
            Text("$MOD means ⌘ on a Mac, Ctrl elsewhere.", style = Type.body.copy(color = theme.muted))
        }
    }
}

/**
 * One keyboard shortcut: the keys and what they do.
 * Destructured as (keys, what) in ShortcutColumn, so field order matters.
 */
private data class Shortcut(val keys: String, val what: String)

/**
 * These lists are display text only and bind no keys. A change to the real key handling will not
 * show up here unless these entries are edited too.
 */
private val PLAYING = listOf(
    Shortcut("Space", "Play or pause"),
    Shortcut("⇧ Space", "Play from the start"),
    Shortcut("← →", "Beat back or forward"),
    Shortcut("⌥ ← →", "The same, and hear it"),
    Shortcut("$MOD ← →", "Bar back or forward"),
    Shortcut("$MOD Home End", "First or last bar"),
    Shortcut("$MOD ↑ ↓", "Track up or down"),
    Shortcut("Home", "Start of this bar"),
    Shortcut("Page Up Down", "A pedal: back, play"),
    Shortcut("F9  L", "Loop this bar"),
    Shortcut("Esc", "Stop looping"),
    Shortcut("[  ]", "Slower or faster"),
    Shortcut("{  }", "Pitch down or up"),
    Shortcut("C", "Count in"),
    Shortcut("K", "Click on every beat"),
    Shortcut("M", "Mute your part"),
    Shortcut("1–6", "Mute a part"),
    Shortcut("⌥ 1–6", "Hear only that part"),
    Shortcut("T", "Mark bars as tricky"),
    Shortcut("Y", "Sync: click the note you hear"),
    Shortcut("W", "Line up on the waveform"),
)

private val FIXING = listOf(
    Shortcut("← →", "Beat back or forward"),
    Shortcut("⌥ ← →", "The same, and hear it"),
    Shortcut("↑ ↓", "String up or down"),
    Shortcut("$MOD ← →", "Bar back or forward"),
    Shortcut("0–24", "Set the fret"),
    Shortcut("⌥ ⇧ ↑ ↓", "Semitone up or down"),
    Shortcut("⇧ ↑ ↓", "Same note, next string"),
    Shortcut("⇧ ← →", "Select beats"),
    Shortcut("$MOD A", "Select all"),
    Shortcut("Del", "Delete the note"),
    Shortcut("+  −", "Shorter or longer"),
    Shortcut(".  /", "Dotted, triplet"),
    Shortcut("R", "Rest"),
    Shortcut("H S B V", "Hammer, slide, bend, vibrato"),
    Shortcut("P I X O", "Palm, ring, dead, ghost"),
    Shortcut("L Y N", "Tie, harmonic, trill"),
    Shortcut("; : !", "Accent, heavy, staccato"),
    Shortcut(") $", "Tap, slap"),
    Shortcut("Ins  ⇧ Del", "Insert or delete a beat"),
    Shortcut("Enter", "Hear the song from here"),
    Shortcut("$MOD Z", "Undo"),
    Shortcut("$MOD C  V", "Copy, paste"),
)

private val WINDOW = listOf(
    Shortcut("E", "Fix notes, and back"),
    Shortcut("F  F11", "Full screen"),
    Shortcut("X", "Mix"),
    Shortcut("P  F5", "Practice"),
    Shortcut("S  F6", "Sections and tracks"),
    Shortcut("$MOD B", "Library"),
    Shortcut("$MOD N", "Add a song"),
    Shortcut("$MOD O", "Add an audio file"),
    Shortcut("$MOD K", "Search"),
    Shortcut("$MOD +  −", "Size of what's showing"),
    Shortcut("$MOD 0", "Back to its usual size"),
    Shortcut("?", "These shortcuts"),
)

@Composable
private fun ShortcutColumn(title: String, shortcuts: List<Shortcut>) {
    // Each column is a fixed 262 dp wide. Keys take 90 dp and the description gets the rest, and
    // both are held to one line, so longer text is cut off rather than wrapped.
    Column(Modifier.width(262.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, style = Type.heading, modifier = Modifier.padding(bottom = 6.dp))
        for ((keys, what) in shortcuts) Row(verticalAlignment = Alignment.Top) {
            Text(keys, style = Type.number.copy(fontWeight = FontWeight.Medium), modifier = Modifier.width(90.dp), maxLines = 1)
            Text(what, style = Type.body.copy(color = theme.muted), maxLines = 1)
        }
    }
}

/**
 * The macOS menu bar: File, Edit and View. Nothing is added on other platforms.
 */
@Composable
fun FrameWindowScope.NativeMenus(state: DesktopState) {
    // The return comes before MenuBar, so on other platforms no menu is composed at all.
    if (!isMac) return
    MenuBar {
        Menu("File") {
            Item(
                "Add a Song…",
                onClick = state::addSong,
                shortcut = KeyShortcut(Key.N, meta = true),
            )
            Item("Add Audio File…", onClick = state::addAudioFile, shortcut = KeyShortcut(Key.O, meta = true))
            // Add a Tab is enabled only while state.controller is non-null.
            Item("Add a Tab…", onClick = state::addTab, enabled = state.controller != null)
        }
        Menu("Edit") {
            // Undo and Redo need both Fix mode and the editor's canUndo or canRedo. Redo uses the
            // same Z key as Undo, with shift added.
            Item("Undo", onClick = state.editor::undo, enabled = state.mode == Mode.Fix && state.editor.canUndo, shortcut = KeyShortcut(Key.Z, meta = true))
            Item("Redo", onClick = state.editor::redo, enabled = state.mode == Mode.Fix && state.editor.canRedo, shortcut = KeyShortcut(Key.Z, meta = true, shift = true))
        }
        Menu("View") {
            Item("Library", onClick = { state.showLibrary = !state.showLibrary }, shortcut = KeyShortcut(Key.B, meta = true))
            Item("Practice", onClick = { state.toggle(biz.evvifen.riffalong.desktop.SidePanel.Practice) })
            Item("Sections and Tracks", onClick = { state.toggle(biz.evvifen.riffalong.desktop.SidePanel.Sections) })
            // The safe call makes this item do nothing while there is no controller, even though
            // the item stays enabled.
            Item("Line Up on the Waveform", onClick = { state.controller?.openSyncEditor() })
            // Full Screen calls toggleStand. It has no menu shortcut, although the sheet lists F
            // and F11 for it.
            Item("Full Screen", onClick = state::toggleStand)
            Separator()
            Item("Keyboard Shortcuts", onClick = { state.showShortcuts = true })
        }
    }
}
