package biz.evvifen.riffalong.desktop

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.practice.GuitarStyle
import biz.evvifen.riffalong.practice.Instrument
import biz.evvifen.riffalong.separation.SongPreparer
import biz.evvifen.riffalong.tutorial.Tutorial

/**
 * The search field at the top of the library column. Its focus is mirrored into the state.
 */
@Composable
private fun SearchField(state: DesktopState, modifier: Modifier = Modifier) {
    // Kept locally so the focus ring can be drawn here; the same value is also passed on to the
    // state on every focus change.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier =
            modifier.fillMaxWidth()
                .ships(RiffTheme.token.ships_library_search_scale)
                .clip(DesktopMetrics.searchShape)
                .background(FieldTint)
                .padding(DesktopMetrics.searchPadding),
        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.searchGlyphGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(RiffIcons.Name.Search, RiffTheme.text.body, tint = RifColors.RunnerSlate)
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits under the text field in the same box and shows only while the
            // query is empty, so it disappears with the first typed character.
            if (state.query.isEmpty()) Text("Search songs or artists…", RiffTheme.text.body, color = RifColors.RunnerSlate)
            BasicTextField(
                value = state.query,
                onValueChange = { query -> state.setQuery(query) },
                singleLine = true,
                textStyle = RiffTheme.text.body.copy(color = if (LocalRiff.current.dark) RifColors.InkOnWhite else RifColors.Ink),
                modifier =
                    Modifier.fillMaxWidth()
                        .onFocusChanged { focusState ->
                            focused = focusState.isFocused
                            state.setSearchFocused(focusState.isFocused)
                        },
            )
        }
        // Focus ring, drawn while the field has focus.
        if (focused) RunoutPerforation(state.cutter, radius = 48.dp, alpha = DesktopMetrics.searchIdleFocusRingAlpha)
    }
}

/** The sort selector, with the sort options in a drop-down menu. */
@Composable
private fun SortMenu(sort: Sort) {
    var open by remember { mutableStateOf(false) }
    Box {
        RiffButton("Sort By ›", { open = true }, variant = RiffVariant.Outline)
        DropMenu(expanded = open, onDismissRequest = { -> open = false }) {
            MenuHeading("Sort By")
            // The sort is stored by its label, and the tick follows the sort passed in rather than
            // reading Prefs.
            for (option in Sort.entries) MenuRow(option.label, { ->
                Prefs.setSort(option.label)
                open = false
            }, selected = option == sort)
        }
    }
}

/**
 * One song in the list: its title, a status glyph when there is a status, and the status word.
 * The selected row is lifted; a hovered row that is not selected gets a light wash.
 */
@Composable
fun SongRow(
    song: Song,
    selected: Boolean,
    status: SongPreparer.Status?,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // When the row becomes selected or hovered, it is inset from the end by stayTin dp over
    // selectMillis. When it returns to rest, the inset is removed over releaseMillis, so the two
    // directions can run at different speeds.
    val sway by animateDpAsState(if (selected || hovered) RiffMotion.stayTin.dp else 0.dp, tween(if (selected || hovered) RiffMotion.selectMillis else RiffMotion.releaseMillis))
    // Hover wash; a selected row does not also wash in.
    val hoverAlpha by animateFloatAsState(if (selected || !hovered) 0f else 0.05f, tween(RiffMotion.hoverMillis))
    // The end padding comes before the clip, so the inset narrows the chamfered shape itself. The
    // wash is only added while its alpha is above zero. The lift is applied to the selected row
    // only.
    Box(modifier = Modifier.fillMaxWidth().padding(end = sway).clip(ChamferedSlice8).then(if (hoverAlpha > 0f) Modifier.background(LocalRiff.current.ink.copy(alpha = hoverAlpha)) else Modifier).hoverable(interaction).clickable(onClick = onClick).then(if (selected) Modifier.liftTransition(LocalRiff.current, ChamferedSlice8) else Modifier)) {
        Row(modifier = Modifier.fillMaxWidth().animateCut(ChamferedSlice8, LocalRiffCut.current).padding(horizontal = DesktopMetrics.songRowPadH, vertical = DesktopMetrics.songRowPadV), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.songRowGap)) {
            Text(song.title, RiffTheme.text.body, fontWeight = FontWeight.SemiBold, color = if (selected) LocalRiff.current.selectedInk else LocalRiff.current.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Start, modifier = Modifier.weight(1f))
            if (status != null) Icon(status.icon, RiffTheme.text.label, tint = LocalRiff.current.inkMuted)
            // With no status, this still draws an empty label, so the title keeps the same layout
            // whether or not a status is present.
            Text(status?.word ?: "", RiffTheme.text.label, color = if (selected) LocalRiff.current.selectedInk else LocalRiff.current.inkMuted, fontFamily = LocalRiff.current.mono, maxLines = 1)
        }
    }
}

/**
 * The settings menu: the instrument played, the guitar part when the instrument is a guitar,
 * the account, and the app's own entries.
 */
@Composable
private fun YouMenu(state: DesktopState) {
    var open by remember { mutableStateOf(false) }
    Box {
        RiffIconButton(description = "You", icon = RiffIcons.Name.Settings, onClick = { open = true })
        DropMenu(expanded = open, onDismissRequest = { open = false }) {
            MenuHeading("You play")
            // Picking an instrument leaves the menu open, so choosing Guitar shows the guitar part
            // section below straight away.
            for (option in Instrument.entries) MenuRow(option.displayName, { -> Prefs.setInstrument(option.raw) }, selected = option == Prefs.instrumentValue, icon = Icons.of(option))
            if (Prefs.instrumentValue == Instrument.Guitar) {
                MenuDivider()
                MenuHeading("Guitar part")
                // "Not set" stores an empty value. It is ticked whenever the stored value maps to
                // no GuitarStyle, so an unrecognised stored value also shows as not set.
                MenuRow("Not set", { -> Prefs.setGuitarStyle("") }, selected = GuitarStyle.from(Prefs.guitarStyle) == null)
                for (style in GuitarStyle.entries) MenuRow(style.displayName, { -> Prefs.setGuitarStyle(style.raw) }, selected = GuitarStyle.from(Prefs.guitarStyle) == style)
            }
            MenuDivider()
            // Collected as state, so the menu updates when someone signs in or out while it is
            // open.
            val account by AccountStore.account.collectAsState()
            MenuRow(
                if (account != null) "Account" else "Profile",
                { -> onAccountClick(state, open) },
                icon = Icons.person,
                subtitle = account?.email,
            )
            // Sign in is offered only while no account is present.
            if (account == null) MenuRow("Sign in", { -> onSignInClick(state, open) })
            // The tour is offered only when the library holds the tour's song.
            Tutorial.swingLow(state.app.library.songs.value)?.let { tutorialSong ->
                MenuRow("Take the tour", { -> onTourClick(state, tutorialSong, open) }, icon = Icons.question)
            }
            MenuRow("Music sources", { -> onMusicSourcesClick(state, open) }, icon = Icons.server)
            // Shown only when an update is known.
            state.update?.let { update ->
                MenuRow(
                    "Update to ${update.version}",
                    { -> onUpdateClick(state, update, open) },
                    icon = Icons.external,
                    subtitle = "Opens the download page",
                )
            }
            MenuRow("Keyboard shortcuts", { -> onShortcutsClick(state, open) }, shortcut = "?", icon = Icons.keyboard)
            MenuRow("Acknowledgements", { -> onAcknowledgementsClick(state, open) })
        }
    }
}
