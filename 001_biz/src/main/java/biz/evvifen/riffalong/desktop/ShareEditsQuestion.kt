package biz.evvifen.riffalong.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import biz.evvifen.riffalong.catalog.EditSharing
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme

/**
 * Asked once, after the first fix: share your fixes to chords and words with other listeners,
 * and get theirs? Closing it without an answer asks again after the next fix.
 */
@Composable
fun ShareEditsQuestion(state: DesktopState, c: SongController) {
    if (!c.chords.askingToShare) return
    val analyses by state.app.analyzer.analyses.collectAsState()
    val words by state.app.words.words.collectAsState()
    val answer = { yes: Boolean -> c.chords.answerSharing(yes, analyses[c.song.id], words[c.song.id]) }
    AlertDialog(
        onDismissRequest = { c.chords.askingToShare = false },
        confirmButton = { TextButton(onClick = { answer(true) }) { Text("Share") } },
        dismissButton = { TextButton(onClick = { answer(false) }) { Text("Not now") } },
        title = { Text("Share your fixes?") },
        text = { Text("Other listeners get better chords and words, and you get their fixes. ${EditSharing.EXPLANATION}") },
        containerColor = theme.raised,
    )
}
