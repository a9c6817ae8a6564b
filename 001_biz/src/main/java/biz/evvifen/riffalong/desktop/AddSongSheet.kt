/*
 * Draws the add-a-song sheet from an AddSongModel: the model's page picks which page is shown, and
 * the sheet draws nothing while the model is hidden. The search page reads the finder's sections,
 * last searched text and nothing-found flag as state, and writes the field's text back into the
 * model. A change to the text starts a delayed search, and an empty result starts a store lookup
 * whose offer is shown under the results. Keys are handled in two places: Esc by the popup, and
 * the arrows and Enter by the search field.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.sources.BuyOptions
import biz.evvifen.riffalong.sources.FoundSong
import biz.evvifen.riffalong.sources.SongFinder
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ArtworkImage
import biz.evvifen.riffalong.ui.ProgressRing
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.youtube.YouTubeLink
import kotlinx.coroutines.delay

/**
 * The add-a-song sheet over [AddSongModel]: the search page, and the music sources pages stacked
 * on it. Esc goes back a page, and closes the sheet from the first one.
 */
@Composable
fun AddSongSheet(model: AddSongModel) {
    // The sheet steps aside while the file dialog is open.
    if (model.hidden) return
    // A click outside closes the whole sheet, whichever page is showing.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = model::close,
        // Esc is the sheet's own: it pops a page rather than dismissing the whole sheet.
        properties = PopupProperties(focusable = true, dismissOnBackPress = false),
        onPreviewKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                // Returning true consumes Esc, so it reaches neither the field nor the window.
                model.back()
                true
            } else false
        },
    ) {
        Column(
            // While a field here has focus, typed letters stay out of the window's shortcuts.
            Modifier.typing(model.state).width(560.dp).heightIn(max = 620.dp)
                .background(theme.raised, RoundedCornerShape(16.dp))
                .padding(vertical = 12.dp),
        ) {
            // Search and Sources are single values, while Connect and Edit carry their own data
            // into their pages.
            when (val page = model.page) {
                AddPage.Search -> SearchPage(model)
                AddPage.Sources -> SourcesPage(model)
                is AddPage.Connect -> ConnectPage(model, page)
                is AddPage.Edit -> EditPage(model, page.account)
            }
        }
    }
}

/** The search page: the query field, the matches by source, a video link's card, the offer. */
@Composable
private fun ColumnScope.SearchPage(model: AddSongModel) {
    val sections by model.finder.sections.collectAsState()
    // This is the text the finder last searched for, which can lag behind model.query, the field's
    // live text.
    val searched by model.finder.query.collectAsState()
    val foundNothing by model.finder.foundNothing.collectAsState()
    val field = remember { FocusRequester() }
    // Asks for focus once, when the page first appears; the runCatching keeps a failed request
    // from breaking the page.
    LaunchedEffect(Unit) { runCatching { field.requestFocus() } }
    // A beat after the last keystroke, so typing doesn't start a search for every letter.
    LaunchedEffect(model.query) {
        // Each change of the query restarts this effect and cancels the waiting delay. If "abc" is
        // typed quickly, the effects for "a" and "b" are cancelled, and only "abc" is searched,
        // 200 ms after the last key.
        delay(200)
        model.search()
    }
    // When nothing matches, look for the song in a store.
    LaunchedEffect(foundNothing, searched) {
        // Keyed on the searched text, not the field's, so the lookup matches what was actually
        // searched. When foundNothing turns false, the old offer is not cleared here.
        if (foundNothing) model.offer = model.state.lookUpOffer(searched)
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the model is upgrading a song, the title names that song instead.
        Text(
            model.upgrading?.let { "Find your copy of ${it.title}" } ?: "Add a song",
            style = Type.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // Pushes Sources onto the page stack, so Esc returns here.
        ToolButton(Icons.server, "Music sources", { model.push(AddPage.Sources) })
        ToolButton(Icons.close, "Close", model::close)
    }
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp).fillMaxWidth().height(34.dp)
            .background(theme.ground, capsule)
            .border(1.dp, Ui.hairline, capsule)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.search, null, Modifier.size(15.dp), tint = theme.muted)
        Box(Modifier.padding(start = 7.dp).weight(1f)) {
            // The placeholder sits under the field in the same box and shows only while the text
            // is empty.
            if (model.query.isEmpty()) {
                Text("A song, an artist, or a YouTube link", maxLines = 1, style = Type.body.copy(color = theme.muted))
            }
            BasicTextField(
                value = model.query,
                onValueChange = { model.query = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(field).probe("add.search")
                    .onPreviewKeyEvent { event ->
                        // Up and down move the highlight through the matches; Enter adds it.
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Handled keys return true, so the field doesn't also move its cursor on
                        // the arrows or take Enter as input.
                        when (event.key) {
                            Key.DirectionDown -> { model.moveChoice(1); true }
                            Key.DirectionUp -> { model.moveChoice(-1); true }
                            Key.Enter, Key.NumPadEnter -> { model.pickChosen(); true }
                            else -> false
                        }
                    },
                textStyle = Type.body,
                cursorBrush = SolidColor(theme.mark),
            )
        }
    }

    // The weight gives the results the leftover height, so the error and the import row below stay
    // visible.
    ScrollColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)) {
        val link = model.videoLink
        // A video link wins over everything else; a blank query shows the hint; otherwise the
        // sections are drawn.
        when {
            link != null -> VideoCard(model, link)
            model.query.isBlank() -> Text(
                "Search this computer, your music servers and your songs, or paste a YouTube link.",
                style = Type.small, modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
            )
            else -> for (section in sections) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(section.name, style = Type.small, maxLines = 1, modifier = Modifier.weight(1f))
                    when (val state = section.state) {
                        // A searching section shows a spinner, and a failed one shows its message;
                        // a finished one shows nothing beside its name.
                        SongFinder.Section.State.Searching -> Spinner()
                        is SongFinder.Section.State.Failed -> Text(state.message, style = Type.small.copy(color = theme.tricky), maxLines = 1)
                        is SongFinder.Section.State.Done -> {}
                    }
                }
                // Unavailable matches (protected files) are left out, as the model's choice skips them.
                for (found in section.songs.filter { it.origin !is FoundSong.Origin.Unavailable }) {
                    FoundRow(model, found, section)
                }
            }
        }
        // Skipped for a video link even if the finder found nothing, so a pasted link never shows
        // the buy block.
        if (link == null && foundNothing) {
            Text(
                "Nothing called “$searched” here.",
                style = Type.body.copy(color = theme.muted), modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
            )
            model.offer?.let { offer ->
                Text("Buy it", style = Type.small, modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 4.dp))
                // The store's offer comes first, followed by the search links built from the same
                // searched text.
                for (it in listOf(offer) + BuyOptions.searchLinks(searched)) OfferRow(model, it)
            }
        }
    }

    // The model's error shows under the list, above the import row.
    model.error?.let {
        Text(it, style = Type.body.copy(color = theme.tricky), modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Opening the file dialog is the model's job, and the sheet steps aside while it is open.
        WordPill("Add an audio file…", model::importFile)
    }
}

/** One match: artwork, title and details; highlighted while chosen, with progress while adding. */
@Composable
private fun FoundRow(model: AddSongModel, found: FoundSong, section: SongFinder.Section) {
    // Compared by id, so a match stays highlighted across recompositions even when a new FoundSong
    // object is built for it.
    val chosen = model.chosenResult?.first?.id == found.id
    Row(
        Modifier.probe("found.${found.title}").fillMaxWidth().height(52.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (chosen) Ui.hover else Color.Transparent)
            .clickable { model.pick(found, section) }
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtworkImage(found.artworkUrl, Modifier.size(40.dp), corner = 6.dp)
        Column(Modifier.weight(1f)) {
            Text(found.title, style = Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only present, non-empty parts are joined. For example, artist "A", album null and
            // detail "" give "A", and with nothing present the second line is left out.
            val info = listOfNotNull(found.artist, found.album, found.detail?.takeIf { it.isNotEmpty() }).joinToString(" · ")
            if (info.isNotEmpty()) Text(info, style = Type.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only server downloads report a fraction.
        if (model.adding == found.id) {
            // Server matches draw a ring from model.progress; every other origin shows a plain
            // spinner.
            if (found.origin is FoundSong.Origin.Server) ProgressRing(model.progress, Modifier.size(18.dp)) else Spinner()
        }
    }
}

/** A pasted YouTube link: its thumbnail, what the link says it is, and adding it. */
@Composable
private fun VideoCard(model: AddSongModel, link: YouTubeLink) {
    val details = model.videoDetails
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtworkImage(link.thumbnailURL, Modifier.width(112.dp).height(63.dp), corner = 6.dp)
        Column(Modifier.weight(1f)) {
            // Details win over an error, and with neither the link is still being read.
            val error = model.videoError
            when {
                details != null -> {
                    Text(details.title, style = Type.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    details.artist?.let { Text(it, style = Type.small, maxLines = 1) }
                }
                error != null -> Text(error, style = Type.body.copy(color = theme.tricky))
                else -> Text("Reading the link…", style = Type.small)
            }
        }
        // Enabled only once details have arrived, so a link that is still loading or has failed
        // can't be added.
        PrimaryButton("Add the video", onClick = model::addVideo, enabled = details != null)
    }
}

/** A place to buy the song; tapping opens it. */
@Composable
private fun OfferRow(model: AddSongModel, offer: BuyOptions.Offer) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .clickable { model.buy(offer) }
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The offer's artwork address is turned into a string when there is one; otherwise null is
        // passed on.
        ArtworkImage(offer.artworkUrl?.toString(), Modifier.size(40.dp), corner = 6.dp)
        Column(Modifier.weight(1f)) {
            Text(offer.title, style = Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty price is dropped like a missing one. For example, artist "A" and price ""
            // show just "A".
            val info = listOfNotNull(offer.artist, offer.price?.takeIf { it.isNotEmpty() }).joinToString(" · ")
            if (info.isNotEmpty()) Text(info, style = Type.small, maxLines = 1)
        }
        Icon(Icons.external, null, Modifier.size(14.dp), tint = theme.muted)
    }
}
