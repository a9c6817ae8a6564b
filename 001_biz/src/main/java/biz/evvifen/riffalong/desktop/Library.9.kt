package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.separation.SongPreparer
import java.text.Collator

/**
 * PRIMARY strength ignores case and accents, so "abc" and "ÄBC" compare equal. Order follows the
 * default locale.
 */
private val collator: Collator = Collator.getInstance().apply { strength = Collator.PRIMARY }

// A song counts as started once some bars have been played but it isn't learned yet.
private fun hasStarted(song: Song) = song.learnedAt == null && !song.playedBars.isNullOrEmpty()

// Grouping: how the library is ordered ───────────────────────────────────────────────────────────────

private fun artistOf(s: Song) = s.artist
private fun albumOf(s: Song) = s.album
private fun genreOf(s: Song) = s.genre

/** Orders section titles with [collator], always putting the [unknown] title last. */
private fun compareSectionTitles(unknown: String, a: String, b: String) =
    if (a == unknown) 1 else if (b == unknown) -1 else collator.compare(a, b)

/**
 * The preference stores the grouping's label, not the value itself.
 */
private fun chooseGrouping(grouping: Grouping) { Prefs.grouping = grouping.label }

@Composable private fun addSongHint(state: DesktopState, query: String) {
    // The button shows only while no search query is entered.
    if (query.isEmpty()) {
        val add = remember(state) { addSongAction(state) }
        PrimaryButton("Add a song", onClick = add)
    }
}

private fun LazyListScope.songGroups(
    groups: List<SongSection>, state: DesktopState,
    deleting: MutableState<Song?>, status: State<Map<String, SongPreparer.Status>>,
) {
    for (section in groups) {
        section.title?.let {
            // The "group:" prefix keeps header keys apart from song id keys in the same lazy list,
            // where keys must be unique.
            item(key = "group:$it") {
                Text(it, style = Type.small, overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
                    modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp))
            }
        }
        // Songs are keyed by id, so a row keeps its state when the list is regrouped or filtered.
        items(section.songs, key = { it.id }) { song ->
            val prepared = status.value[song.id]?.isPrepared == true
            SongField(song.title, prepared, state) { deleting.value = song }
        }
    }
}

@Composable private fun cancelDeleteButton(deleting: MutableState<Song?>) {
    val cancel = remember { { deleting.value = null } }
    TextButton(onClick = cancel) { cancelLabel() }
}
@Composable private fun confirmDeleteButton(state: DesktopState, song: Song, deleting: MutableState<Song?>) {
    val confirm = remember(state, song) {
        {
            // The selection is cleared before the song is deleted, so the selection never holds a
            // deleted song's id.
            if (state.songId == song.id) state.songId = null
            // Preparation is cancelled before the library entry is removed.
            state.app.preparer.cancel(song.id)
            state.app.library.delete(song)
            deleting.value = null
        }
    }
    TextButton(onClick = confirm) { confirmLabel() }
}
@Composable private fun deleteSongTitle(song: Song) { Text("Delete ${song.title}?", style = Type.heading) }

// You ────────────────────────────────────────────────────────────────────────────────────────────────────

// Each menu action closes the menu first.
private fun openAccount(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showAccount = true }
/**
 * Sign-in from this menu is marked as not the launch sign-in.
 */
private fun signIn(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.signingInAtLaunch = false; state.signingIn = true }
private fun openSongTour(state: DesktopState, song: Song, open: MutableState<Boolean>) { open.value = false; startTour(state, song) }
private fun openMusicSources(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showMusicSources() }
private fun openUpdate(state: DesktopState, update: Updates.Latest, open: MutableState<Boolean>) { open.value = false; state.openLink(update.url) }
private fun openShortcuts(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showShortcuts = true }
private fun openAcknowledgements(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showAcknowledgements = true }
