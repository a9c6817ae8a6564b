package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sync.LibrarySync
import biz.evvifen.riffalong.theme.theme
import kotlin.ranges.coerceIn

// Draws the sync status row, showing the arriving transfer as a progress bar or the
// arrived titles with a close button.
@Composable
private fun LibrarySyncRow(state: DesktopState) {
    val sync = state.app.sync
    val arriving by sync.arriving.collectAsState()
    val arrived by sync.arrived.collectAsState()
    // Copied into a local val because a delegated property can't be smart-cast, so the null check
    // below wouldn't make it non-null.
    val on = arriving
    // A transfer in progress takes priority over the arrived list. With neither present, the row
    // draws nothing.
    if (on != null) {
        Column(
            modifier =
                Modifier.padding(start = 12.dp, end = 12.dp, top = 8.dp)
                    .fillMaxWidth()
                    .background(theme.raised, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .probe("syncRow"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Kept to one line with an ellipsis so a long title doesn't grow the row.
            Text(
                "From your ${on.from}: ${on.title}",
                style = Type.small.copy(color = theme.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                Modifier.fillMaxWidth().height(3.dp).background(Ui.hairline, capsule),
            ) {
                // fillMaxWidth rejects fractions outside 0..1, so the fraction is clamped first:
                // 1.2 fills the track, and -0.1 shows an empty bar.
                Box(
                    Modifier
                        .fillMaxWidth(on.fraction.toFloat().coerceIn(0f, 1f))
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
            // The weight lets the text take the leftover width, so the close button stays at the
            // far end.
            Text(
                LibrarySync.arrivedWords(arrived),
                style = Type.small.copy(color = theme.ink),
                modifier = Modifier.weight(1f),
            )
            ToolButton(Icons.close, "Close", { sync.closeArrived() }, size = 20.dp, pad = 12.dp, tint = theme.muted)
        }
    }
}
