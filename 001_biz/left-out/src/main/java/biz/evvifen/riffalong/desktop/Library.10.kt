/*
 * Draws two parts of the desktop library column with Compose: the search field and a single song
 * row. The search field keeps no text of its own. It shows state.query and sends every edit back
 * through setQuery, and it reports focus through setSearchFocused. SongRow only tracks hover
 * itself. The caller passes in selection and status and handles clicks. Hover and selection drive
 * two animations: a shift at the row's end edge and a faint background wash.
 */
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
    // Remembered local copy of focus that decides whether the ring is drawn. It stays false until
    // onFocusChanged first reports.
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
        // Weight 1f gives the text area all the width left after the glyph, and after the ring
        // while it is shown.
        Box(modifier = Modifier.weight(1f)) {
            // Box stacks its children, so the placeholder sits under the text field. It disappears
            // as soon as the stored query is non-empty.
            if (state.query.isEmpty()) Text("Search songs or artists…", RiffTheme.text.body, color = RifColors.RunnerSlate)
            // The field is controlled by state.query. Typed text appears only once setQuery has
            // updated the query, and whatever the state holds is what gets shown.
            BasicTextField(
                value = state.query,
                onValueChange = { query -> state.setQuery(query) },
                singleLine = true,
                textStyle = RiffTheme.text.body.copy(color = if (LocalRiff.current.dark) RifColors.InkOnWhite else RifColors.Ink),
                modifier =
                    Modifier.fillMaxWidth()
                        .onFocusChanged { focusState ->
                            focused = focusState.isFocused
                            // The local flag and the state are set in the same callback, so the
                            // ring and the shared state stay in step.
                            state.setSearchFocused(focusState.isFocused)
                        },
            )
        }
        // Focus ring, drawn while the field has focus.
        if (focused) RunoutPerforation(state.cutter, radius = 48.dp, alpha = DesktopMetrics.searchIdleFocusRingAlpha)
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
    // Remembered so hover tracking survives recomposition. The hoverable modifier below feeds it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // End padding pulls the row's right edge in by RiffMotion.stayTin dp while the row is selected
    // or hovered. It moves in over selectMillis and back to 0 over releaseMillis.
    val sway by animateDpAsState(if (selected || hovered) RiffMotion.stayTin.dp else 0.dp, tween(if (selected || hovered) RiffMotion.selectMillis else RiffMotion.releaseMillis))
    // Hover wash; a selected row does not also wash in.
    val hoverAlpha by animateFloatAsState(if (selected || !hovered) 0f else 0.05f, tween(RiffMotion.hoverMillis))
    // Padding comes before clip, so the chamfered shape follows the narrowed width. The background
    // is added only while alpha is above zero, and the lift is added only for the selected row.
    Box(modifier = Modifier.fillMaxWidth().padding(end = sway).clip(ChamferedSlice8).then(if (hoverAlpha > 0f) Modifier.background(LocalRiff.current.ink.copy(alpha = hoverAlpha)) else Modifier).hoverable(interaction).clickable(onClick = onClick).then(if (selected) Modifier.liftTransition(LocalRiff.current, ChamferedSlice8) else Modifier)) {
        Row(modifier = Modifier.fillMaxWidth().animateCut(ChamferedSlice8, LocalRiffCut.current).padding(horizontal = DesktopMetrics.songRowPadH, vertical = DesktopMetrics.songRowPadV), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.songRowGap)) {
            // Weight 1f lets the title take all the spare width and cut off with an ellipsis,
            // while the glyph and word keep their natural size.
            Text(song.title, RiffTheme.text.body, fontWeight = FontWeight.SemiBold, color = if (selected) LocalRiff.current.selectedInk else LocalRiff.current.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Start, modifier = Modifier.weight(1f))
            if (status != null) Icon(status.icon, RiffTheme.text.label, tint = LocalRiff.current.inkMuted)
            // With no status, an empty Text is still placed. It has no width, but spacedBy still
            // puts a gap before it.
            Text(status?.word ?: "", RiffTheme.text.label, color = if (selected) LocalRiff.current.selectedInk else LocalRiff.current.inkMuted, fontFamily = LocalRiff.current.mono, maxLines = 1)
        }
    }
}
