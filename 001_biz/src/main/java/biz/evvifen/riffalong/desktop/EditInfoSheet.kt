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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.theme.theme

/** The song's title, artist, album and genre, to fix by hand. Enter in any field saves. */
@Composable
fun EditInfoSheet(state: DesktopState, song: Song, onDone: () -> Unit) {
    val title = remember(song.id) { mutableStateOf(song.title) }
    val artist = remember(song.id) { mutableStateOf(song.artist.orEmpty()) }
    val album = remember(song.id) { mutableStateOf(song.album.orEmpty()) }
    val genre = remember(song.id) { mutableStateOf(song.genre.orEmpty()) }
    val saveInfo = remember(song.id, onDone) { EditInfoSaveAction(state, song, onDone, title, artist, album, genre) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(song.id) { runCatching { focus.requestFocus() } }
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDone,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(440.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Edit info", style = Type.hero)
            Column(Modifier.typing(state)) {
                FormField("Title", title.value, focus = focus, onSubmit = saveInfo) { title.value = it }
                FormField("Artist", artist.value, onSubmit = saveInfo) { artist.value = it }
                FormField("Album", album.value, onSubmit = saveInfo) { album.value = it }
                FormField("Genre", genre.value, onSubmit = saveInfo) { genre.value = it }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                WordPill("Cancel", onDone)
                PrimaryButton("Save", saveInfo, enabled = title.value.isNotBlank())
            }
        }
    }
}

/**
 * Saves what the fields hold, trimmed: a blank title keeps the old one, a blank artist, album or
 * genre clears it. Fields that changed are marked hand-edited, so looked-up metadata leaves them.
 */
internal fun save(
    state: DesktopState,
    song: Song,
    onDismiss: () -> Unit,
    title: MutableState<String>,
    artist: MutableState<String>,
    album: MutableState<String>,
    genre: MutableState<String>,
) {
    state.app.library.update(song.id) { current ->
        val typed = mapOf(
            Song.Field.Title to title.value.trim().ifEmpty { current.title },
            Song.Field.Artist to artist.value.trim().ifEmpty { null },
            Song.Field.Album to album.value.trim().ifEmpty { null },
            Song.Field.Genre to genre.value.trim().ifEmpty { null },
        )
        val before = mapOf(
            Song.Field.Title to current.title,
            Song.Field.Artist to current.artist,
            Song.Field.Album to current.album,
            Song.Field.Genre to current.genre,
        )
        val edited = typed.filter { (field, value) -> before[field] != value }.keys.map { it.key }
        current.copy(
            title = typed.getValue(Song.Field.Title)!!,
            artist = typed[Song.Field.Artist],
            album = typed[Song.Field.Album],
            genre = typed[Song.Field.Genre],
            editedFields = if (edited.isEmpty()) current.editedFields else (current.editedFields ?: emptySet()) + edited,
        )
    }
    onDismiss()
}
