/*
 * Draws the desktop library screen: the songs collected from the library and preparer flows are
 * filtered by the trimmed search query, then grouped and sorted by `sections` and `sorted`, and
 * laid out as a lazy list of `SongRow`-style items under optional section headers. The grouping,
 * the sort, the tutorial step, the instrument and the guitar part are read from `Prefs`, and the
 * controls here write back into `Prefs`, storing each choice by its label or raw value. Deleting
 * takes two steps through one shared `deleting` state: the list items get that state, and whenever
 * it holds a song the confirmation dialog shows. On confirm the dialog drops the selection,
 * cancels preparation, deletes the song and clears the state. Around the list sit a suggestions
 * block, a sync status row, a search field wired to `DesktopState.query`, and two menus that
 * change preferences or open other screens.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.catalog.ListeningTaste
import biz.evvifen.riffalong.catalog.SuggestedTabs
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.practice.GuitarStyle
import biz.evvifen.riffalong.practice.Instrument
import biz.evvifen.riffalong.practice.learnedFraction
import biz.evvifen.riffalong.practice.openTrickySections
import biz.evvifen.riffalong.separation.SongPreparer
import biz.evvifen.riffalong.sync.LibrarySync
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.tutorial.Tutorial
import biz.evvifen.riffalong.ui.Artwork
import biz.evvifen.riffalong.ui.ProgressRing
import java.text.Collator
import kotlin.ranges.coerceIn

/**
 * PRIMARY strength ignores accent and case differences, so "Beyonce", "beyoncé" and "BEYONCE"
 * compare as equal in the default locale; every title, artist and section comparison in this file
 * goes through this collator.
 */
private val collator: Collator = Collator.getInstance().apply { strength = Collator.PRIMARY }

/**
 * Returns a new list and leaves the input alone. The Kotlin sorts used here are stable, so songs
 * whose keys tie keep the order they came in, and that order is the library's own once filtering
 * is done.
 */
private fun sorted(songs: List<Song>, sort: Sort): List<Song> {
    // Whether any practice progress has been recorded for the song.
    fun started(song: Song): Boolean = (song.learnedFraction ?: 0.0) > 0.0

    // Worked example for NeedsPractice: A has 2 open tricky sections, B has none at 0.4 learned, C
    // has none at 0.7, D has none at 0.0, and E has no fraction at all. A comes first. B and C are
    // started, so they come next, least-learned first (B, C). D comes next, since its 0.0 sorts
    // before E's default of 1.0.
    return when (sort) {
        // A missing date becomes Instant.MIN, so in descending order undated songs fall to the
        // bottom.
        Sort.RecentlyAdded -> songs.sortedByDescending { it.addedAt ?: java.time.Instant.MIN }
        // Most recently played first. Songs never played all share Instant.MIN, so they end up
        // together at the bottom, newest-added first among them.
        Sort.RecentlyPlayed ->
            songs.sortedWith(
                compareByDescending<Song> { it.lastPlayedAt ?: java.time.Instant.MIN }
                    .thenByDescending { it.addedAt ?: java.time.Instant.MIN },
            )
        // The comparison ignores case and accents through the PRIMARY collator, so "apple" and
        // "Apple" tie and keep their input order.
        Sort.Title -> songs.sortedWith { a, b -> collator.compare(a.title, b.title) }
        // A missing artist compares as the empty string, which sorts before any name, so
        // artistless songs lead the list. Songs by the same artist then go A–Z by title.
        Sort.Artist ->
            songs.sortedWith(
                Comparator<Song> { a, b -> collator.compare(a.artist ?: "", b.artist ?: "") }
                    .then(Comparator { a, b -> collator.compare(a.title, b.title) }),
            )
        // Most unfinished trouble spots first; songs being learned above untouched ones; then
        // the least-progressed; untracked songs last; ties A–Z.
        Sort.NeedsPractice ->
            songs.sortedWith(
                compareByDescending<Song> { it.openTrickySections.size }
                    .thenByDescending { if (started(it)) 1 else 0 }
                    .thenBy { it.learnedFraction ?: 1.0 }
                    .then { a, b -> collator.compare(a.title, b.title) },
            )
    }
}

/**
 * The line shown for a song while it is being prepared, or about its missing tab; null when
 * there is nothing to say.
 */
private fun statusText(song: Song, status: SongPreparer.Status?): String? = when {
    // The preparer's status is checked before the song's own flags, so a queued, running or failed
    // preparation always wins over whatever the song record says.
    status is SongPreparer.Status.Queued -> "Getting ready…"
    // The fraction is scaled and truncated, not rounded: 0.456 gives 45.6, which toInt turns into
    // "Getting ready… 45%".
    status is SongPreparer.Status.Running -> "Getting ready… ${(status.fraction * 100).toInt()}%"
    // A failed status is reported even if the song also has stems, because this branch comes
    // first.
    status is SongPreparer.Status.Failed -> "Couldn't get ready"
    // A prepared song only mentions a missing tab.
    song.stemsReady || song.isVideo -> if (song.tabFileName == null) "No tab yet" else null
    else -> "Getting ready…"
}

/**
 * The shelf as labelled sections. Without grouping everything is one unlabelled section in the
 * chosen order; with it, songs are binned under their (trimmed) artist/album/genre tag — songs
 * missing the tag go under an `Unknown …` section — and the sort orders each section's songs.
 * Sections go by name, the unknown section last.
 */
private fun sections(songs: List<Song>, grouping: Grouping, sort: Sort): List<SongSection> {
    // Picks the tag getter used as the section key. The Songs branch does not supply a getter; its
    // `return` leaves `sections` at once with one untitled section, or no sections at all when
    // nothing matched.
    val field: (Song) -> String? = when (grouping) {
            // An empty list here is what makes `Library` show its empty state instead of the list.
            Grouping.Songs ->
                return if (songs.isEmpty()) emptyList() else listOf(SongSection(null, sorted(songs, sort)))
            Grouping.Artists -> ::artistOf
            Grouping.Albums -> ::albumOf
            Grouping.Genres -> ::genreOf
        }
    // Builds the fallback title by dropping the label's last letter, so a label such as "Albums"
    // would give "Unknown Album".
    val unknown = "Unknown ${grouping.label.dropLast(1)}"
    // Tags are trimmed, and a null or blank tag goes to `unknown`. Keys are compared as exact
    // strings, so "Rock" and "rock" become two sections even though the collator treats them as
    // equal. groupBy keeps each song's input order within its bucket before `sorted` reorders it.
    val groups = songs.groupBy { field(it)?.trim()?.takeIf(String::isNotEmpty) ?: unknown }
    // The keys are ordered by `compareSectionTitles`, which puts the unknown title last and
    // collates the rest. Each section's songs are then sorted on their own, so the sort never
    // moves a song across sections.
    return groups
        .keys
        .sortedWith { a, b -> compareSectionTitles(unknown, a, b) }
        .map { header -> SongSection(header, sorted(groups.getValue(header), sort)) }
}

/**
 * The library screen: the header row, the search field, the tour offer, the grouping control,
 * the song list or empty state, and the delete confirmation dialog.
 */
@Composable
fun Library(state: DesktopState, modifier: Modifier = Modifier) {
        // collectAsState subscribes to the library's song flow, and every new list recomposes the
        // screen.
        val allState = state.app.library.songs.collectAsState()
        // This State object is passed down whole to the list items, not unwrapped here, so a
        // status update is read where the row uses it.
        val statusState = state.app.preparer.status.collectAsState()
        // The query is trimmed once, so stray spaces neither hide results nor count as a search.
        // `SearchField` still shows the untrimmed text.
        val query = state.query.trim()
        // The stored label is turned back into a Grouping each time the screen composes.
        // `chooseGrouping` writes the same label.
        val grouping = Grouping.from(Prefs.grouping)
        val sort = Sort.from(Prefs.sort)
        val all = allState.value
        // Filter, then group; each step is remembered so it only reruns when its inputs change.
        val found = remember(all, query) {
                // An empty query keeps the very same list object, so `remember(found, …)` below
                // sees an unchanged key.
                if (query.isEmpty()) all
                else all.filter { s ->
                        listOfNotNull(s.title, s.artist, s.album, s.genre)
                                .any { it.contains(query, ignoreCase = true) }
                }
        }
        // Regrouping runs only when the filtered list, the grouping or the sort changes, not on
        // every hover or status update.
        val groups = remember(found, grouping, sort) { sections(found, grouping, sort) }
        // The song awaiting delete confirmation, if any.
        val deleting = remember { mutableStateOf<Song?>(null) }

        // The header, search, tour card, suggestions, sync row, grouping control and list stack
        // top to bottom. The list takes whatever height is left through `weight(1f)`.
        Column(modifier = modifier.background(theme.surface)) {
                // A fixed 48dp bar. The title's weight pushes the sort, You and add buttons to the
                // right edge.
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
                        // The current sort is passed in so the menu can tick the matching row.
                        SortMenu(sort)
                        YouMenu(state)
                        // Wrapping the click lambda in `remember(state)` keeps the same instance
                        // across recompositions until `state` changes.
                        ToolButton(
                                icon = Icons.add,
                                tip = "Add a song",
                                onClick = remember(state) { { state.addSong() } },
                                shortcut = "$MOD N",
                        )
                }
                // Edits here change `state.query`, which feeds the trimmed `query` above and so
                // the filter.
                SearchField(state, Modifier.padding(horizontal = 12.dp))

                // Tour offer, shown while the tour hasn't been started or dismissed.
                val tour = Tutorial.swingLow(all)
                // The card shows only while tutorialStep is -1. Starting the tour sets it to 0 and
                // "Not now" sets it to 1000, so either action hides the card for good. It also
                // hides during a search, and when `Tutorial.swingLow` finds no song in the
                // library.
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
                                        // The lambda is remembered per state and tour song, so a
                                        // different tour song gets a new click handler.
                                        PrimaryButton("Take the tour", remember(state, tour) { { startTour(state, tour) } }, probe(Modifier, "tourStart"))
                                        // 1000 is only a value other than -1, so it dismisses the
                                        // card. The You menu still offers the tour through its own
                                        // entry.
                                        WordPill("Not now", remember { { Prefs.tutorialStep = 1000 } }, height = 34.dp)
                                }
                        }
                }

                // Hidden while searching.
                if (query.isEmpty()) SongsToLearn(state, all)
                // Unlike the suggestions above it, the sync row stays visible during a search.
                LibrarySyncRow(state)

                // Checks the whole library, not the search results, so the grouping control stays
                // put when a search matches nothing.
                if (all.isNotEmpty()) {
                        // Selecting a segment only stores the label in `Prefs`; the grouping used
                        // above is read from there.
                        Segmented(
                                items = Grouping.entries.map { it to it.label },
                                selected = grouping,
                                onSelect = { chooseGrouping(it) },
                                modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp).fillMaxWidth(),
                        )
                }

                // `groups` is empty either because the library has no songs or because the query
                // matched none. The title and detail choose between those two cases by the query.
                if (groups.isEmpty()) {
                        Quiet(
                                if (query.isEmpty()) "Add your first song" else "Nothing called that",
                                detail = if (query.isEmpty()) "Find it in your music, or drop a file here." else null,
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                        ) {
                                // With a query active the hint draws nothing, so the "Nothing
                                // called that" state has no button.
                                addSongHint(state, query)
                        }
                } else {
                        // The same list state drives both the LazyColumn and the scrollbar
                        // adapter, so the thumb follows the list's scroll position.
                        val lists = rememberLazyListState()
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                                // The horizontal padding is inside the Box, so the scrollbar
                                // aligned to the Box's end overlays the rows' padding area.
                                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp), state = lists) {
                                        // Passing the `deleting` state into the list lets an item
                                        // open the confirmation dialog below.
                                        songGroups(groups, state, deleting, statusState)
                                }
                                // Overlays the rows at the right edge.
                                VerticalScrollbar(rememberScrollbarAdapter(lists), Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = thinScrollbar())
                        }
                }

        }

        // The dialog exists only while a song is pending. Dismissing it, or either button, sets
        // the state back to null.
        deleting.value?.let { song ->
                AlertDialog(
                        onDismissRequest = { deleting.value = null },
                        confirmButton = { confirmDeleteButton(state, song, deleting) },
                        dismissButton = { cancelDeleteButton(deleting) },
                        title = { deleteSongTitle(song) },
                        text = { Text("This can't be undone.") },
                        containerColor = theme.raised,
                )
        }
}

// Lists a few suggested tabs the listener does not own yet and lets the
// listener tap one to add it.
@Composable
private fun SongsToLearn(state: DesktopState, songs: List<Song>) {
    // Reload the suggestions whenever the signed-in account changes.
    val account by AccountStore.account.collectAsState()
    // Runs when SongsToLearn first composes and again whenever the account value changes,
    // cancelling the previous run. Library composes SongsToLearn only while the query is empty, so
    // clearing a search also runs this again.
    LaunchedEffect(account) {
        // Runs inside the effect's coroutine, which is cancelled when the account changes again or
        // SongsToLearn leaves composition.
        state.loadSuggestions()
    }

    // Reload the suggestions after each listening-taste upload.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector lives for as long as SongsToLearn stays in composition.
        // Starting a search removes SongsToLearn and cancels this collector; clearing the search
        // starts a fresh one.
        ListeningTaste.uploaded.collect(SuggestionsCollector(state))
    }

    // The tabs already in the library, as a match key each. A song the
    // library already has is not a suggestion.
    val mine = remember(songs) {
        // Library songs and suggestions are reduced to the same `SuggestedTabs.match` key, so
        // ownership is decided by artist and title and not by identity. A Set makes each lookup
        // below constant time.
        songs.map { SuggestedTabs.match(artist = it.artist, title = it.title) }.toSet()
    }
    // Filtering happens before `take(5)`. With 7 suggestions of which 2 are owned, the 5 unowned
    // ones all show; with 9 unowned, only the first 5 in the given order show.
    val toLearn = state.suggestions
        .filter { SuggestedTabs.match(it.artist, it.title) !in mine }
        .take(5)
    // The early return comes after both effects, so the suggestions keep reloading even while
    // nothing is shown.
    if (toLearn.isEmpty()) return

    Column(Modifier.padding(start = 8.dp, end = 8.dp, top = 8.dp).fillMaxWidth().probe("songsToLearn")) {
        Text(
            "Songs to learn",
            Modifier.padding(start = 6.dp, bottom = 2.dp),
            style = Type.small,
        )
        // Each row gets its own interaction source, so hovering one row lights only that row.
        toLearn.forEach { song ->
            val source = remember { MutableInteractionSource() }
            // The hover flag only tints the background, since the clickable's indication is null.
            val hovered by source.collectIsHoveredAsState()
            // Rounded hover highlight behind each row.
            Column(
                Modifier.probe("toLearn." + song.title).fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (hovered) Ui.hover else Color.Transparent)
                    .clickable(interactionSource = source, indication = null, onClickLabel = song.title) {
                        // Records the suggestion's `owned` flag and player count with the tap,
                        // before the song is added.
                        Analytics.capture(
                            AnalyticsEvent.SuggestionTapped,
                            mapOf("owned" to song.owned, "players" to song.players),
                        )
                        SuggestedTabs.remember(song)
                        // Adds the song by its suggested title through the same `addSong` entry
                        // the header's add button uses with no argument.
                        state.addSong(song.title)
                    }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
            ) {
                Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.label)
                // Suggestions flagged owned show "In your library"; the others show how many
                // players use the tab.
                val detail = if (song.owned) "In your library" else {
                    // The noun follows the count: 1 gives "Tab used by 1 player", and 3 gives "Tab
                    // used by 3 players".
                    val n = song.players
                    "Tab used by $n ${if (n == 1) "player" else "players"}"
                }
                // A single line, ellipsised, joined with " · " in the same style as the library
                // rows' subtitles.
                Text("${song.artist} · $detail", maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.small)
            }
        }
    }
}

// Draws the sync status row, showing the arriving transfer as a progress bar or the
// arrived titles with a close button.
@Composable
private fun LibrarySyncRow(state: DesktopState) {
    // Both flows belong to the app's sync object. An arriving transfer takes precedence over the
    // arrived list, and when there is neither, the row draws nothing.
    val sync = state.app.sync
    val arriving by sync.arriving.collectAsState()
    val arrived by sync.arrived.collectAsState()
    // Copying the delegated property into a local `val` is what allows the null check below to
    // smart-cast `transfer`; a `by` delegate cannot be smart-cast.
    val transfer = arriving
    if (transfer != null) {
        Column(
            modifier =
                Modifier.padding(start = 12.dp, end = 12.dp, top = 8.dp)
                    .fillMaxWidth()
                    .background(theme.raised, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .probe("syncRow"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Names the sending device and the title of the transfer in progress, on a single
            // ellipsised line.
            Text(
                "From your ${transfer.from}: ${transfer.title}",
                style = Type.small.copy(color = theme.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A 3dp capsule track with the filled part drawn inside it.
            Box(
                Modifier.fillMaxWidth().height(3.dp).background(Ui.hairline, capsule),
            ) {
                // The fraction is clamped before use as a width fraction: 1.3 draws a full bar,
                // -0.2 draws an empty one, and 0.25 fills a quarter of the track.
                Box(
                    Modifier
                        .fillMaxWidth(transfer.fraction.toFloat().coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(theme.mark, capsule),
                )
            }
        }
    } else if (arrived.isNotEmpty()) {
        Row(
            modifier =
                Modifier.padding(start = 12.dp, end = 12.dp, top = 8.dp)
                    .fillMaxWidth()
                    .background(theme.raised, RoundedCornerShape(12.dp))
                    .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)
                    .probe("syncRow"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text comes from `LibrarySync.arrivedWords` and takes the row's free width,
            // leaving the close button at the end.
            Text(
                LibrarySync.arrivedWords(arrived),
                style = Type.small.copy(color = theme.ink),
                modifier = Modifier.weight(1f),
            )
            // Closing goes through the sync object, and once `arrived` is empty the row
            // disappears.
            ToolButton(Icons.close, "Close", { sync.closeArrived() }, size = 20.dp, pad = 12.dp, tint = theme.muted)
        }
    }
}

// Starts the guided tour from its first step on the given song.
private fun startTour(state: DesktopState, song: Song) {
    // The event is recorded before the step changes and the song opens.
    Analytics.capture(AnalyticsEvent.TutorialStarted)
    // Step 0 marks the tour as started. Because that is not -1, it also hides the library's tour
    // card.
    Prefs.tutorialStep = 0
    // Opens the tour song by id, the same way any song is opened.
    state.open(song.id)
}

/** The chrome search field. Sits quietly until you look at it; the text field never wraps or
 *  grows, so a small window stays on one row. */
@Composable
private fun SearchField(state: DesktopState, modifier: Modifier = Modifier) {
    // The requester is attached to the text field below, so the effect can focus the field from
    // outside.
    val requester = remember { FocusRequester() }
    // Local focus state, used only to colour the border.
    var focused by remember { mutableStateOf(false) }

    // The global find request: focus this field the moment it is asked for.
    LaunchedEffect(state.focusSearch) {
        // Keyed on `focusSearch`, so the effect runs again each time that value changes. The `> 0`
        // check skips the starting value, so the field is not focused when the screen first
        // appears.
        if (state.focusSearch > 0) requester.requestFocus()
    }

    // Fixed at 32dp high, with a capsule background and a border that turns to the accent colour
    // while focused.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(theme.ground, capsule)
            .border(1.dp, if (focused) theme.mark else Ui.hairline, capsule)
            .padding(start = 12.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.search, null, Modifier.size(15.dp), tint = theme.muted)
        // The placeholder and the text field share one Box, so the hint is drawn in the same spot
        // as the typed text.
        Box(Modifier.padding(start = 7.dp).weight(1f)) {
            // The placeholder is removed as soon as the query holds any character, spaces
            // included, because this checks the raw query and not a trimmed one.
            if (state.query.isEmpty()) {
                Text("Songs, artists, albums", maxLines = 1, style = Type.body.copy(color = theme.muted))
            }
            // Bound straight to `state.query`, so every keystroke updates the shared query that
            // Library trims and filters on.
            BasicTextField(
                value = state.query,
                onValueChange = { state.query = it },
                singleLine = true,
                // Left to scroll sideways, as any field does, so a long query never wraps or
                // grows and a small window stays on one row.
                modifier = Modifier.fillMaxWidth()
                    .focusRequester(requester)
                    .onFocusChanged {
                        // Updates both the local border colour and the shared flag from the same
                        // focus event.
                        focused = it.isFocused
                        // Typed letters go to the field, not to the shortcuts, while it has focus.
                        state.searchFocused = it.isFocused
                    },
                textStyle = Type.body,
                cursorBrush = SolidColor(theme.mark),
            )
        }
        // The clear button shows only while text is present, and it empties the query outright.
        if (state.query.isNotEmpty()) {
            ToolButton(Icons.close, "Clear", { state.query = "" }, size = 20.dp, iconSize = 12.dp, tint = theme.muted)
        }
    }
}

/** A library row: artwork beside the stacked title and subtitle, highlighted when
 *  selected or hovered, and a small progress ring once the song has been practised. */
@Composable
internal fun SongRow(
    song: Song,
    selected: Boolean,
    status: SongPreparer.Status?,
    onClick: () -> Unit,
) {
    // One interaction source is shared by the hover tracker, the keyboard-focus check and the
    // clickable, so all three see the same events.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val hasKeyboardFocus = keyboardFocus(interactions)
    // The same shape both clips the row and outlines the focus ring, so the ring matches the
    // highlight's corners.
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier =
            Modifier
                .probe("song.${song.title}")
                .fillMaxWidth()
                .height(56.dp)
                .clip(shape)
                .controlFocusRing(hasKeyboardFocus, shape)
                .background(
                    when {
                        // Selection outranks hover, so a selected row keeps its raised colour
                        // under the pointer.
                        selected -> theme.raised
                        hovered -> Ui.hover
                        else -> Color.Transparent
                    },
                )
                .clickable(
                    interactionSource = interactions,
                    indication = null,
                    onClickLabel = song.title,
                    onClick = onClick,
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 42dp artwork leaves room for two text lines in the 56dp row.
        Artwork(song, Modifier.size(42.dp), corner = 7.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                song.title,
                style = Type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count covers only tricky sections still open, so spots already cleared do not
            // count.
            val trickyCount = song.openTrickySections.size
            val trickyText =
                if (trickyCount > 0) {
                    "$trickyCount tricky spot${if (trickyCount == 1) "" else "s"}"
                } else {
                    null
                }
            // This shadows the `status` parameter with the text built from it and the song's
            // flags.
            val status = statusText(song, status)
            // Missing parts drop out before joining. For example, no artist, the text "No tab yet"
            // and 2 tricky spots give "No tab yet · 2 tricky spots".
            val info = listOfNotNull(song.artist, status, trickyText).joinToString(" · ")
            // When artist, status and tricky spots are all absent, the second line is left out and
            // the title stands alone.
            if (info.isNotEmpty()) {
                Text(
                    info,
                    style = Type.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The ring appears once the song is learned or any bar has been played, so untouched songs
        // show nothing here.
        if (song.learnedAt != null || !song.playedBars.isNullOrEmpty()) {
            // A missing fraction draws an empty ring.
            val learned = song.learnedFraction ?: 0.0
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                ProgressRing(learned, Modifier.size(22.dp))
                // A check mark sits inside the ring only for learned songs.
                if (song.learnedAt != null) {
                    Icon(Icons.check, null, Modifier.size(11.dp), tint = theme.mark)
                }
            }
        }
    }
}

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
 * Stores the label, which `Grouping.from` turns back into a Grouping the next time Library
 * composes.
 */
private fun chooseGrouping(grouping: Grouping) { Prefs.grouping = grouping.label }

@Composable private fun addSongHint(state: DesktopState, query: String) {
    if (query.isEmpty()) {
        // The action object is remembered per state, so the button keeps the same click handler
        // across recompositions.
        val add = remember(state) { AddSongAction(state) }
        PrimaryButton("Add a song", onClick = add)
    }
}

/**
 * For each section this emits an optional header item, then one item per song. The untitled
 * section used for plain Songs grouping gets no header.
 */
private fun LazyListScope.songGroups(
    groups: List<SongSection>, state: DesktopState,
    deleting: MutableState<Song?>, status: State<Map<String, SongPreparer.Status>>,
) {
    for (section in groups) {
        section.title?.let {
            // LazyColumn keys must be unique. The "group:" prefix keeps header keys apart from
            // song ids, and groupBy puts each song in exactly one section, so its id appears once.
            item(key = "group:$it") {
                Text(it, style = Type.small, overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
                    modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp))
            }
        }
        // One content object per section, so `items` below can look up a song by its index within
        // that section.
        val content = SongItemContent(section.songs, state, deleting, status)
        // Song ids are used as keys so a row keeps its state when the list reorders or regroups.
        items(section.songs.size, key = { section.songs[it].id }) { content.invoke(this, it) }
    }
}

@Composable private fun cancelDeleteButton(deleting: MutableState<Song?>) {
    // Remembered without keys, so the lambda holds on to the `deleting` state it was first given.
    val cancel = remember { { deleting.value = null } }
    TextButton(onClick = cancel) { cancelLabel() }
}
@Composable private fun confirmDeleteButton(state: DesktopState, song: Song, deleting: MutableState<Song?>) {
    // The steps run in order. Any open view of the song is cleared first, then its pending
    // preparation is cancelled, then it is removed from the library, and last the dialog closes.
    val confirm = remember(state, song) {
        {
            // Only clears the selection when the deleted song is the open one. Any other selection
            // is left alone.
            if (state.songId == song.id) state.songId = null
            state.app.preparer.cancel(song.id)
            state.app.library.delete(song)
            deleting.value = null
        }
    }
    TextButton(onClick = confirm) { confirmLabel() }
}
@Composable private fun deleteSongTitle(song: Song) { Text("Delete ${song.title}?", style = Type.heading) }
@Composable private fun cancelLabel() { Text("Never mind") }
@Composable private fun confirmLabel() { Text("Delete it") }

// You ────────────────────────────────────────────────────────────────────────────────────────────────────

// Each menu action closes the menu first.
private fun openAccount(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showAccount = true }
/**
 * Closes the menu and sets `signingInAtLaunch` to false before raising `signingIn`.
 */
private fun signIn(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.signingInAtLaunch = false; state.signingIn = true }
private fun openSongTour(state: DesktopState, song: Song, open: MutableState<Boolean>) { open.value = false; startTour(state, song) }
private fun openMusicSources(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showMusicSources() }
/**
 * Hands the update's URL to `state.openLink`.
 */
private fun openUpdate(state: DesktopState, update: Updates.Latest, open: MutableState<Boolean>) { open.value = false; state.openLink(update.url) }
private fun openShortcuts(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showShortcuts = true }
private fun openAcknowledgements(state: DesktopState, open: MutableState<Boolean>) { open.value = false; state.showAcknowledgements = true }

/** The sort selector, with the sort options in a drop-down menu. */
@Composable
private fun SortMenu(sort: Sort) {
    // Menu visibility is local to this composable; the chosen sort itself lives in `Prefs`.
    var open by remember { mutableStateOf(false) }
    Box {
        ToolButton(Icons.sort, "Sort", { open = true })
        DropMenu(expanded = open, onDismissRequest = { -> open = false }) {
            MenuHeading("Sort By")
            // Each row stores the option's label in `Prefs.sort` and closes the menu. The tick
            // compares against the sort Library passed in.
            for (option in Sort.entries) MenuRow(option.label, { ->
                Prefs.sort = option.label
                open = false
            }, selected = option == sort)
        }
    }
}

/**
 * The settings menu: the instrument played, the guitar part when the instrument is a guitar,
 * the account, and the app's own entries.
 */
@Composable
private fun YouMenu(state: DesktopState) {
    // Held as a MutableState, not a delegate, so the action helpers above can close the menu
    // themselves.
    val open = remember { mutableStateOf(false) }
    Box {
        ToolButton(Icons.person, "You", { open.value = true }, modifier = Modifier.probe("you"))
        DropMenu(expanded = open.value, onDismissRequest = { open.value = false }, scrollable = true) {
            MenuHeading("You play")
            // Choosing an instrument stores its raw value; the tick is read back through
            // `Prefs.getInstrumentValue`.
            for (option in Instrument.entries) MenuRow(option.displayName, { Prefs.instrument = option.raw }, selected = option == Prefs.getInstrumentValue(), icon = Icons.of(option))
            // The guitar-part section exists only while the stored instrument is Guitar; switching
            // instruments removes it.
            if (Prefs.getInstrumentValue() == Instrument.Guitar) {
                MenuDivider()
                MenuHeading("Guitar part")
                // "Not set" stores an empty string, and it is ticked whenever `GuitarStyle.from`
                // maps the stored value to no style.
                MenuRow("Not set", { Prefs.guitarStyle = "" }, selected = GuitarStyle.from(Prefs.guitarStyle) == null)
                for (style in GuitarStyle.entries) MenuRow(style.displayName, { Prefs.guitarStyle = style.raw }, selected = GuitarStyle.from(Prefs.guitarStyle) == style)
            }
            MenuDivider()
            // Subscribes to the account only while the menu content is composed.
            val account by AccountStore.account.collectAsState()
            // Reads "Account" and shows the email when signed in, and "Profile" when not. Either
            // way it opens the account screen.
            MenuRow(
                if (account != null) "Account" else "Profile",
                { openAccount(state, open) },
                icon = Icons.person,
                subtitle = account?.email,
            )
            // Sign in is offered only when no account is present.
            if (account == null) MenuRow("Sign in", { signIn(state, open) })
            // The tour is offered only when the library holds the tour's song.
            Tutorial.swingLow(state.app.library.songs.value)?.let { tutorialSong ->
                MenuRow("Take the tour", { openSongTour(state, tutorialSong, open) }, icon = Icons.question)
            }
            // Always shown, whatever the account or library state.
            MenuRow("Music sources", { openMusicSources(state, open) }, icon = Icons.server)
            // Shown only when an update is known.
            state.update?.let { update ->
                MenuRow(
                    "Update to ${update.version}",
                    { openUpdate(state, update, open) },
                    icon = Icons.external,
                    subtitle = "Opens the download page",
                )
            }
            // The "?" text is passed as the row's shortcut label.
            MenuRow("Keyboard shortcuts", { openShortcuts(state, open) }, shortcut = "?", icon = Icons.keyboard)
            MenuRow("Acknowledgements", { openAcknowledgements(state, open) })
        }
    }
}
