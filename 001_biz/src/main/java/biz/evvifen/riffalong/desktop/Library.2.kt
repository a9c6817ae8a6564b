package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.Image
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.tutorial.Tutorial

/**
 * The library screen: the header row, the search field, the tour offer, the grouping control,
 * the song list or empty state, and the delete confirmation dialog.
 */
@Composable
fun Library(state: DesktopState, modifier: Modifier = Modifier) {
        val allState = state.app.library.songs.collectAsState()
        val statusState = state.app.preparer.status.collectAsState()
        // Trimming makes a query of only spaces count as empty. It then shows the full library and
        // the non-search messages.
        val query = state.query.trim()
        val grouping = Grouping.from(Prefs.grouping)
        val sort = Sort.from(Prefs.sort)
        val all = allState.value
        // Filter, then group; each step is remembered so it only reruns when its inputs change.
        val found = remember(all, query) {
                // An empty query passes the original list through unchanged. Otherwise a song
                // matches when any non-null field among title, artist, album and genre contains
                // the query, ignoring case.
                if (query.isEmpty()) all
                else all.filter { s ->
                        listOfNotNull(s.title, s.artist, s.album, s.genre)
                                .any { it.contains(query, ignoreCase = true) }
                }
        }
        // Grouping and sort come from Prefs on each composition. Keying on them regroups the list
        // as soon as either preference changes.
        val groups = remember(found, grouping, sort) { sections(found, grouping, sort) }
        // The song awaiting delete confirmation, if any.
        var deleting by remember { mutableStateOf<Song?>(null) }

        Column(modifier = modifier.background(theme.surface)) {
                Row(
                        Modifier.fillMaxWidth().height(48.dp).padding(start = 12.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                ) {
                        Image(pickMic, null, Modifier.size(24.dp))
                        Text(
                                "Riffalong",
                                style = Type.title,
                                modifier = Modifier.padding(start = 6.dp).weight(1f),
                        )
                        SortMenu(sort)
                        YouMenu(state)
                        ToolButton(
                                icon = Icons.add,
                                tip = "Add a song",
                                onClick = remember(state) { { state.addSong() } },
                                shortcut = "$MOD N",
                        )
                }
                SearchField(state, Modifier.padding(horizontal = 12.dp))

                // Tour offer, shown while the tour hasn't been started or dismissed.
                val tour = Tutorial.swingLow(all)
                // The card shows only while the tutorial step is still -1. Any other value hides
                // it, and so does an active search or a null tour.
                if (Prefs.tutorialStep == -1 && query.isEmpty() && tour != null) {
                        Column(
                                probe(
                                        Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp)
                                                .fillMaxWidth()
                                                .background(theme.raised, RoundedCornerShape(12.dp))
                                                .padding(12.dp),
                                        "tourCard",
                                ),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                                Text("New here?", style = Type.heading)
                                Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                ) {
                                        PrimaryButton("Take the tour", remember(state, tour) { { startTour(state, tour) } }, probe(Modifier, "tourStart"))
                                        // This moves the step off -1, which hides the card for
                                        // good because of the check above.
                                        WordPill("Not now", remember { { Prefs.tutorialStep = 1000 } }, height = 34.dp)
                                }
                        }
                }

                // Hidden while searching.
                if (query.isEmpty()) SongsToLearn(state, all)
                LibrarySyncRow(state)

                // The grouping control stays visible during a search with no results, as long as
                // the library has songs.
                if (all.isNotEmpty()) {
                        Segmented(
                                items = Grouping.entries.map { it to it.label },
                                selected = grouping,
                                onSelect = { Prefs.grouping = it.name },
                                Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp).fillMaxWidth(),
                        )
                }

                // This is empty both for an empty library and for a search with no matches. The
                // query decides which message and action appear.
                if (groups.isEmpty()) {
                        Quiet(
                                if (query.isEmpty()) "Add your first song" else "Nothing called that",
                                detail = if (query.isEmpty()) "Find it in your music, or drop a file here." else null,
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                        ) {
                                if (query.isEmpty()) WordButton("Find", remember(state) { { state.findingSong = true } })
                        }
                } else {
                        // This state is remembered only inside this branch. If the list empties
                        // and refills, it leaves composition and scrolling restarts at the top.
                        val lists = rememberLazyListState()
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp), state = lists) {
                                        for (g in groups) {
                                                item { Label(g.label) }
                                                // Lazy list keys must be unique across the whole
                                                // list, so each path may appear in only one group.
                                                // The label items have no key.
                                                items(g.songs, key = { it.path }) { song ->
                                                        SongRow(
                                                                song = song,
                                                                state = when {
                                                                        // A song with a chart shows as ready even if it is
                                                                        // also in the preparer status. The status is checked
                                                                        // only for songs without a chart.
                                                                        song.chart -> TuneState.Ready
                                                                        song in statusState.value -> TuneState.Coming
                                                                        else -> TuneState.Needed
                                                                },
                                                                onPlay = { state.play(song) },
                                                                onEdit = { state.edit(song) },
                                                                onDelete = { deleting = song },
                                                        )
                                                }
                                        }
                                }
                                // Overlays the rows at the right edge.
                                VerticalScrollbar(rememberScrollbarAdapter(lists), Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = thinScrollbar())
                        }
                }

        }

        // The dialog sits outside the column, so it overlays the whole screen while a song is
        // pending. Dismissing clears the pending song without deleting it.
        deleting?.let { song ->
                AlertDialog(
                        onDismissRequest = { deleting = null },
                        confirmButton = {
                                DangerButton("Delete it", remember(state, song) {
                                        {
                                                // The delete runs before the pending song is
                                                // cleared, so the dialog closes only after the
                                                // request has been made.
                                                state.deleteSong(song)
                                                deleting = null
                                        }
                                })
                        },
                        dismissButton = { WordPill("Never mind", remember { { deleting = null } }) },
                        title = { Text("Delete \u201C${song.title}\u201D?", style = Type.heading) },
                        text = { Text("This can't be undone.") },
                        containerColor = theme.raised,
                )
        }
}
