/*
 * Asks which library song a tab file opened from outside belongs to. On each recomposition it
 * filters the library's songs by the words typed and lists the matches. A click on a match, or
 * Enter with at least one match, passes the file and that song to state.putTab. Cancel and
 * dismissing the popup both clear state.tabNeedingSong. Focus goes to the Find field once, when
 * the sheet first appears.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow
import java.io.File

/** A tab opened from outside: which song of the library is it for? Enter picks the first match. */
@Composable
fun WhichSongSheet(state: DesktopState, file: File) {
    // Collected as state, so songs added to the library while the sheet is open show up in the
    // list.
    val songs by state.app.library.songs.collectAsState()
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Unit as the key runs this once per showing, handing the requester for the Find field to
    // requestWhichSongFocus.
    LaunchedEffect(Unit) { requestWhichSongFocus(focus) }
    // Every word typed must be in the title or the artist.
    val words = query.lowercase().split(' ').filter { it.isNotEmpty() }
    val matches = songs.filter { song ->
        val text = "${song.title} ${song.artist.orEmpty()}".lowercase()
        // Substring match, not whole words: "it" matches a title containing "Little". A null
        // artist adds nothing but the trailing space.
        words.all { it in text }
    }
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = { state.tabNeedingSong = null },
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(440.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Which song is it for?", style = Type.hero)
            Text(file.name, style = Type.body.copy(color = theme.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Box(Modifier.typing(state)) {
                // Enter takes the first match in library order and does nothing when there are
                // none.
                FormField("Find", query, placeholder = "Title or artist", focus = focus, onSubmit = {
                    matches.firstOrNull()?.let { state.putTab(file, it) }
                }) { query = it }
            }
            ScrollColumn(Modifier.heightIn(max = 320.dp)) {
                // The empty message tells an empty library apart from a query that matches
                // nothing.
                if (matches.isEmpty()) {
                    Text(if (songs.isEmpty()) "No songs yet. Add the song first." else "No song matches.", style = Type.small, modifier = Modifier.padding(16.dp))
                } else SectionBlock {
                    for (song in matches) {
                        // Clicking any row passes that row's song, not the first match.
                        SectionRow(onClick = { state.putTab(file, song) }) {
                            Column(Modifier.weight(1f)) {
                                Text(song.title, style = Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The artist line appears only when the song has one.
                                song.artist?.let { Text(it, style = Type.small, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            }
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel does the same as dismissing the popup.
                WordPill("Cancel", { state.tabNeedingSong = null })
            }
        }
    }
}
