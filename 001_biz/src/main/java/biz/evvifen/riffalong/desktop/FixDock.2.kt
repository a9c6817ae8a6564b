package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.PickedNote
import biz.evvifen.riffalong.theme.theme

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
