package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.catalog.ListeningTaste
import biz.evvifen.riffalong.catalog.SuggestedTabs
import biz.evvifen.riffalong.library.Song

// Lists a few suggested tabs the listener does not own yet and lets the
// listener tap one to add it.
@Composable
private fun SongsToLearn(state: DesktopState, songs: List<Song>) {
    // Reload the suggestions whenever the signed-in account changes.
    val account by AccountStore.account.collectAsState()
    // Keyed on the account, so this runs on first composition and again after each account switch,
    // cancelling any load still in progress.
    LaunchedEffect(account) {
        state.loadSuggestions()
    }

    // Pass each listening-taste upload on to the state.
    LaunchedEffect(Unit) {
        // The Unit key starts this collection once; it stays active until the composable leaves
        // the composition.
        ListeningTaste.uploaded.collect { count -> state.indexUploaded(count) }
    }

    // The tabs already in the library, as a match key each. A song the
    // library already has is not a suggestion.
    val mine = remember(songs) {
        // A set of match keys, so each suggestion is checked with one lookup; it is rebuilt only
        // when the songs key changes.
        songs.map { SuggestedTabs.match(artist = it.artist, title = it.title) }.toSet()
    }
    // Filtering comes before take(5), so up to five unowned songs still show when owned ones lead
    // the list.
    val toLearn = state.suggestions
        .filter { SuggestedTabs.match(it.artist, it.title) !in mine }
        .take(5)
    // Both effects sit above this early return, so suggestions keep loading and uploads keep being
    // forwarded even while nothing is shown; an empty list hides the heading too.
    if (toLearn.isEmpty()) return

    Column(Modifier.padding(start = 8.dp, end = 8.dp, top = 8.dp).fillMaxWidth().probe("songsToLearn")) {
        Text(
            "Songs to learn",
            Modifier.padding(start = 6.dp, bottom = 2.dp),
            style = Type.small,
        )
        toLearn.forEach { song ->
            val source = remember { MutableInteractionSource() }
            val hovered by source.collectIsHoveredAsState()
            // Rounded hover highlight behind each row.
            Column(
                Modifier.probe("toLearn." + song.title).fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (hovered) Ui.hover else Color.Transparent)
                    .clickable(interactionSource = source, indication = null, onClickLabel = song.title) {
                        Analytics.capture(
                            AnalyticsEvent.SuggestionTapped,
                            mapOf("owned" to song.owned, "players" to song.players),
                        )
                        SuggestedTabs.remember(song)
                        state.addSong(song.title)
                    }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
            ) {
                Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.label)
                val detail = if (song.owned) "In your library" else {
                    // With 1 player this reads "Tab used by 1 player"; with 3, "Tab used by 3
                    // players".
                    val n = song.players
                    "Tab used by $n ${if (n == 1) "player" else "players"}"
                }
                Text("${song.artist} · $detail", maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.small)
            }
        }
    }
}
