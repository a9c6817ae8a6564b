/*
 * Lists the languages the song's words can be written in. Picking one closes the sheet and asks
 * the song's chords controller to write the words in that locale. The list starts as the song's
 * own languages. Only if that is empty does a coroutine ask the words store once. A switch for
 * swear words writes the preference and then tells the words store its settings changed. Every way
 * out goes through close, which clears choosingWordsLanguage.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.chords.languageName
import biz.evvifen.riffalong.lyrics.WordsSettings
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow

/** Write down the song's words in another language, picked from the ones the recogniser has. */
@Composable
fun WordsLanguageSheet(state: DesktopState, c: SongController) {
    val close = { state.choosingWordsLanguage = false }
    // The song's list when it has one, else asked of the store; a failed ask lists none.
    val languages by produceState(c.chords.wordLanguages) {
        // produceState has no keys, so this ask runs once per showing. Any exception is swallowed
        // by runCatching, leaving the list empty.
        if (value.isEmpty()) value = runCatching { state.app.words.languages() }.getOrDefault(emptyList())
    }
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(400.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Which language?", style = Type.hero)
            Text("Riffalong writes down the words of ${c.song.title} in it.", style = Type.body.copy(color = theme.muted))
            ScrollColumn(Modifier.heightIn(max = 320.dp)) {
                SectionBlock {
                    for (locale in languages) {
                        // The sheet closes first, then writing starts for the chosen locale.
                        SectionRow(onClick = { close(); c.chords.writeWords(locale) }) {
                            // The display name comes from languageName; the locale itself is what
                            // writeWords receives.
                            Text(languageName(locale), style = Type.body, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
            // The switch reads WordsSettings.showSwearWords but writes Prefs.showSwearWords. The
            // subtitle takes its age from SWEAR_WORDS_AGE.
            MenuSwitch("Show swear words", "For listeners ${WordsSettings.SWEAR_WORDS_AGE} and over.", WordsSettings.showSwearWords) {
                Prefs.showSwearWords = it
                // Called after the preference is stored, so the words store sees the new value.
                state.app.words.settingsChanged()
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel shares close with dismissing the popup.
                WordPill("Cancel", close)
            }
        }
    }
}
