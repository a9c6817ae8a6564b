package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.chords.languageName
import biz.evvifen.riffalong.lyrics.SongWordsStore
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.tutorial.Tutorial
import biz.evvifen.riffalong.ui.NoteCapsule

/**
 * Read once from the os.name system property when this file's top-level values are first
 * initialised; MOD below depends on it.
 */
val isMac = System.getProperty("os.name").startsWith("Mac")
/**
 * The modifier-key label used in shortcut hints: on macOS the library toggle shows "⌘ B",
 * elsewhere "Ctrl B".
 */
val MOD = if (isMac) "\u2318" else "Ctrl"

/**
 * The row of controls above the play area: the library toggle, and for an open song its title,
 * artist, note and tools.
 */
@Composable
fun SongToolbar(state: DesktopState) {
    // The controller is null when no song is open, and then the row holds only the library toggle.
    val c = state.controller
    Row(
        Modifier.fillMaxWidth().height(48.dp).background(theme.ground)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Always shown. Its label and action both read showLibrary, so they stay in step with the
        // panel.
        ToolButton(
            Icons.sidebar,
            if (state.showLibrary) "Hide library" else "Show library", { state.showLibrary = !state.showLibrary },
            shortcut = "$MOD B", tint = theme.muted,
        )

        if (c != null) {
            // weight(1f) gives this inner row all the width left over, which pushes the content
            // menu, tools and More button to the right end of the bar.
            Row(
                Modifier.padding(start = 6.dp, end = 8.dp).weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title is capped at 340dp and ellipsized, so a long title cannot crowd out
                // the artist and the note.
                Text(c.song.title, style = Type.title, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 340.dp))
                c.song.artist?.let {
                    // weight(1f, fill = false) lets the artist shrink and ellipsize when space is
                    // short, but never grow wider than its own text.
                    Text(it, style = Type.body.copy(color = theme.muted), maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                }
                // This spacer takes the remaining width, so the note capsule sits at the right
                // edge of the title row.
                Spacer(Modifier.weight(1f))
                c.note?.let { NoteCapsule(it) }
            }
            // The content menu appears only when the controller can show chords. The 4dp spacer
            // separates it from the tab tools that follow.
            if (c.chords.showsChords) {
                ContentMenu(c, filled = true)
                Spacer(Modifier.size(4.dp))
            }

            // The three tab tools (sections, practice and fix notes) need at least one track. A
            // song with a tab file name but no tracks gets none of them.
            val hasTab = c.tab.tracks.isNotEmpty()
            if (hasTab) {
                // The label drops "Sections" when the tab has no sections, because then the panel
                // lists tracks only.
                ToolButton(
                    Icons.sections, if (c.tabSections.isEmpty()) "Tracks" else "Sections and tracks",
                    { state.toggle(SidePanel.Sections) },
                    shortcut = "S", open = state.panel == SidePanel.Sections,
                    modifier = Modifier.probe("tool.sections").coached(Tutorial.Step.Tracks, c),
                )
                ToolButton(Icons.practice, "Practice", { state.toggle(SidePanel.Practice) },
                    shortcut = "P", open = state.panel == SidePanel.Practice,
                    modifier = Modifier.probe("tool.practice"))
                // The same key switches between playing and fixing notes.
                ToolButton(Icons.pencil, "Fix notes", { state.switchTo(if (state.mode == Mode.Play) Mode.Fix else Mode.Play) },
                    shortcut = "E", open = state.mode == Mode.Fix)
            }

            // The More menu is shown for every open song, with or without a tab.
            MoreMenu(state, c)
        }
    }
}

/**
 * Picks what the song shows: the tab, the chords or the words.
 */
@Composable
fun ContentMenu(c: SongController, filled: Boolean) {
    // Local to this menu instance. It is cleared both by dismissing the drop menu and by picking a
    // mode.
    var open by remember { mutableStateOf(false) }
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Hover and keyboard focus come from the same interaction source that clickable uses. With
    // indication set to null, the hover tint and focus ring below are the only feedback.
    val focused = keyboardFocus(source)
    Box {
        // Two backgrounds are stacked: the raised fill when filled is true, then the hover tint
        // drawn over it.
        Row(
            Modifier.probe("contentMenu")
                .height(32.dp).clip(capsule)
                .background(if (filled) theme.raised else Color.Transparent)
                .background(if (hovered) Ui.hover else Color.Transparent)
                .controlFocusRing(focused, capsule)
                .clickable(
                    interactionSource = source, indication = null,
                    onClickLabel = "Choose the tab, the chords or the words",
                    onClick = { open = true },
                ).pointerHoverIcon(PointerIcon.Hand).padding(start = 12.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The capsule shows the title of the mode in effect, not a fixed label.
            Text(c.chords.mode.title, style = Type.pill.copy(color = theme.mark))
            Icon(Icons.chevron, null, Modifier.size(15.dp), tint = theme.mark)
        }
        if (open) {
            DropMenu({ open = false }, 170.dp) {
                // Each mode becomes a row. Picking one closes the menu before calling show, and
                // the current mode is marked selected.
                for (mode in c.chords.modes) {
                    MenuRow(mode.title, {
                        open = false
                        c.chords.show(mode)
                    }, selected = mode == c.chords.mode)
                }
            }
        }
    }
}

/**
 * The words part of the more menu: write them down, in this or another language, undo a word fix
 * or remove them. Hidden while the words are being written or the stems are not ready.
 */
@Composable
private fun WordsMenuSection(state: DesktopState, c: SongController, close: () -> Unit) {
    // Both flows are collected as state, so the section recomposes when writing starts, finishes
    // or is removed. Each map is looked up by song id.
    val heard by state.app.words.words.collectAsState()
    val status by state.app.words.status.collectAsState()
    val languages = c.chords.wordLanguages
    // Returning before the divider leaves no trace of the section, not even an empty heading. This
    // happens when there are no word languages, the stems are not ready, or writing is in progress
    // for this song.
    if (languages.isEmpty() || !c.song.stemsReady || status[c.song.id] == SongWordsStore.Status.Running) return
    // Words count as present when the store has any entry for this song's id.
    val hasWords = heard[c.song.id] != null
    MenuDivider()
    MenuHeading("Words")
    if (hasWords && c.chords.canUndoWordFix) {
        MenuRow("Undo word fix", { close(); c.chords.undoWordFix() }, icon = Icons.undo)
    }
    // The first language in wordLanguages is the default. It is used for writing and named in the
    // detail text, and any other language goes through the chooser flag.
    MenuRow(
        if (hasWords) "Write down the words again" else "Write down the words",
        { close(); c.chords.writeWords(languages.first()) },
        detail = languageName(languages.first()),
    )
    MenuRow("In another language…", { close(); state.choosingWordsLanguage = true })
    if (hasWords) MenuRow("Remove the words", { close(); c.chords.removeWords() }, danger = true)
}

/**
 * Everything else about the open song: text size, full screen, chord display, words, saving,
 * fixing notes, syncing, the tab file and the shortcut list.
 */
@Composable
private fun MoreMenu(state: DesktopState, c: SongController) {
    var open by remember { mutableStateOf(false) }
    val song = c.song
    // Shared by every row and by WordsMenuSection. Each action closes the menu first and then
    // acts.
    val close: () -> Unit = { open = false }
    Box {
        ToolButton(Icons.more, "More", { open = true },
            modifier = Modifier.probe("tool.more").coached(Tutorial.Step.Sync, c))
        // Scrollable because, for a song with chords and a tab, the menu holds more rows than may
        // fit.
        if (open) DropMenu(close, 290.dp, scrollable = true) {
            TextSizeRow(state)
            // Full screen is offered only when there is a tab with tracks or chords to show.
            if (c.tab.tracks.isNotEmpty() || c.chords.showsChords) {
                MenuRow("Full screen", { close(); state.toggleStand() }, shortcut = "F", icon = Icons.fullScreen)
            }
            if (c.chords.showsChords) {
                MenuDivider()
                MenuHeading("Chords")
                // These two rows read and write Prefs directly, so exactly one of them is marked
                // selected.
                MenuRow("Simple: C, Am, G7", { Prefs.simpleChords = true }, selected = Prefs.simpleChords)
                MenuRow("Full: Cmaj7, Am9, G/B", { Prefs.simpleChords = false }, selected = !Prefs.simpleChords)
                // Only offered when the song has a tab.
                if (song.tabFileName != null) MenuSwitch("Chords under the tab", null, checked = Prefs.chordLaneShown) {
                    Prefs.chordLaneShown = it
                }
                MenuNote("To fix a chord, right-click it.")
                if (c.chords.canUndoChordFix) {
                    MenuRow("Undo chord fix", { close(); c.chords.undoChordFix() }, icon = Icons.undo)
                }
                // chordFixes may be null or empty, and both cases hide the row.
                if (!song.chordFixes.isNullOrEmpty()) {
                    MenuRow("Undo all chord fixes", { close(); c.chords.undoAllChordFixes() }, danger = true)
                }
            }
            WordsMenuSection(state, c, close)
            MenuDivider()
            // Saving needs ready stems. The row stays visible but disabled while an export is
            // running, that is, while exporting is non-null.
            if (song.stemsReady) {
                MenuRow("Save Song File…", {
                    close(); state.saveSongFile(song)
                }, enabled = state.exporting == null, icon = Icons.external)
            }
            if (song.tabFileName != null) {
                // Enabled only in Play mode, so choosing it while already fixing notes does
                // nothing.
                if (c.tab.tracks.isNotEmpty()) MenuRow("Fix notes", { close(); state.switchTo(Mode.Fix) },
                    enabled = state.mode == Mode.Play, shortcut = "E", icon = Icons.pencil)
                // Destructive; only listed once there are fixes to undo.
                if (song.originalTabFileName != null) {
                    // This only raises confirmingRevert on the controller. The revert itself is
                    // not run from the menu.
                    MenuRow("Undo all fixes", { close(); c.confirmingRevert = true }, danger = true, icon = Icons.undo)
                }
                MenuDivider()
                MenuHeading("Line up with the recording")
                MenuRow("Sync: click the note you hear", { close(); c.startTapSync() }, shortcut = "Y", icon = Icons.tapSync)
                MenuRow("Line up on the waveform", { close(); c.openSyncEditor() }, shortcut = "W", icon = Icons.waveform)
                // While auto sync runs, the label changes and the row is disabled, which prevents
                // a second run. Starting a run replaces the existing sync points.
                MenuRow(
                    if (c.autoSyncing) "Lining up…" else "Line up automatically",
                    { close(); c.runAutoSync(replacingPoints = true) },
                    enabled = !c.autoSyncing && song.stemsReady, icon = Icons.loop,
                )
                // Listed only while the controller holds sync changes that can be undone.
                if (c.syncUndo.isNotEmpty()) {
                    MenuRow("Undo sync change", { close(); c.undoSync() }, icon = Icons.undo)
                }
            }
            MenuDivider()
            // Both labels set the same flag. Only the wording depends on whether a tab is
            // attached.
            MenuRow(if (song.tabFileName != null) "Change tab…" else "Add a tab…", {
                close(); state.changingTab = true
            }, icon = Icons.tabFile)
            MenuRow("Keyboard shortcuts", {
                close(); state.showShortcuts = true
            }, shortcut = "?", icon = Icons.keyboard)
        }
    }
}

/** Smaller, the current size (click to reset) and larger, each in a third of the row. */
@Composable
private fun TextSizeRow(state: DesktopState) {
    Row(
        Modifier.fillMaxWidth().height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Three boxes of equal weight split the row into thirds. Each size button fills the width
        // of its box.
        Box(Modifier.weight(1f), Alignment.TopStart) { SizeButton("A", 12, "Smaller") { state.zoom(-1) } }
        Box(Modifier.weight(1f), Alignment.TopStart) {
            // The shown zoom as a truncated percentage: 1.25 gives 125, and 1.256 also gives 125.
            val pct = (state.zoomShown * 100).toInt()
            SizeButton("$pct%", 13, "Back to the usual size") { state.resetZoom() }
        }
        Box(Modifier.weight(1f), Alignment.TopStart) { SizeButton("A", 18, "Larger") { state.zoom(1) } }
    }
}

/**
 * The size argument sets the font size of the button text, so the two "A" buttons (12sp and 18sp)
 * preview smaller and larger. The same label serves as the tooltip and the click label.
 */
@Composable
private fun SizeButton(text: String, size: Int, label: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    Tip(label) {
        Box(
            Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(8.dp))
                .background(if (hover) Ui.hover else Color.Transparent)
                .clickable(interactionSource = source, indication = null, onClickLabel = label, onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand),
            Alignment.Center,
        ) {
            Text(text, style = Type.number.copy(fontSize = size.sp))
        }
    }
}

/** m:ss, or m:ss.t with tenths; negative times show as 0:00. */
fun time(seconds: Double, tenths: Boolean = false): String {
    // Clamping first means a time of -3.2 formats as "0:00" rather than as a negative value.
    val s = seconds.coerceAtLeast(0.0)
    // Minutes are not wrapped into hours. 125.75 gives "2:05", and 3725 gives "62:05".
    val base = "%d:%02d".format(s.toInt() / 60, s.toInt() % 60)
    // Tenths are truncated, not rounded: 125.75 leaves a fraction of 0.75, which times 10 is 7.5,
    // which truncates to 7, giving "2:05.7".
    return if (tenths) base + ".%d".format(((s - s.toInt()) * 10).toInt()) else base
}
