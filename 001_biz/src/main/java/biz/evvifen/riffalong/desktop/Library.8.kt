package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.practice.getLearnedFraction
import biz.evvifen.riffalong.practice.getOpenTrickySections
import biz.evvifen.riffalong.separation.SongPreparer
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.Artwork
import biz.evvifen.riffalong.ui.ProgressRing

/** A library row: artwork beside the stacked title and subtitle, highlighted when
 *  selected or hovered, and a small progress ring once the song has been practised. */
@Composable
private fun SongRow(
    song: Song,
    selected: Boolean,
    status: SongPreparer.Status,
    onClick: () -> Unit,
) {
    // One interaction source drives hover, keyboard focus and click, so all three states agree;
    // with the indication off, the background below is the only highlight.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val hasKeyboardFocus = keyboardFocus(interactions)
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
                        // Selection outranks hover, so a hovered selected row keeps its selected
                        // colour.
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
        Artwork(song, Modifier.size(42.dp), corner = 7.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Single line with ellipsis keeps both texts inside the fixed 56dp row.
            Text(
                song.title,
                style = Type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val trickyCount = getOpenTrickySections(song).size
            // One section reads "1 tricky spot" and three read "3 tricky spots"; zero adds
            // nothing.
            val trickyText =
                if (trickyCount > 0) {
                    "$trickyCount tricky spot${if (trickyCount == 1) "" else "s"}"
                } else {
                    null
                }
            // Shadows the status parameter; the formatted text may be null and then drops out of
            // the info line.
            val status = statusText(song, status)
            // Only non-null parts are joined, e.g. an artist with two open tricky sections gives
            // "Artist · 2 tricky spots".
            val info = listOfNotNull(song.artist, status, trickyText).joinToString(" · ")
            if (info.isNotEmpty()) {
                Text(
                    info,
                    style = Type.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The ring shows only once the song is learned or has played bars; null playedBars counts
        // as none.
        if (song.learnedAt != null || !song.playedBars.isNullOrEmpty()) {
            // With no fraction available the ring draws as empty rather than vanishing.
            val learned = getLearnedFraction(song) ?: 0.0
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                ProgressRing(learned, Modifier.size(22.dp))
                if (song.learnedAt != null) {
                    Icon(Icons.check, null, Modifier.size(11.dp), tint = theme.mark)
                }
            }
        }
    }
}
