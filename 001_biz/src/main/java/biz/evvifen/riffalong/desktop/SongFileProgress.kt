/*
 * Shows a centred popup with a ring, the title and the progress as a whole percent. It has no
 * dismiss handler, so it stays until the caller stops composing it.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ProgressRing
import kotlin.math.roundToInt

/** Opening or saving a `.riffalong` song file: what's happening and how far it's got (0 to 1). */
@Composable
fun SongFileProgress(title: String, progress: Double) {
    // Nothing to dismiss: it goes when the work is done.
    Popup(alignment = Alignment.Center) {
        Row(
            Modifier.background(theme.raised, RoundedCornerShape(16.dp)).padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProgressRing(progress, Modifier.size(28.dp))
            Text(title, style = Type.heading)
            // Rounds to the nearest whole percent: 0.456 gives 45.6, which reads "46%". Nothing
            // here clamps the value, so input outside 0 to 1 shows below 0% or above 100%.
            Text("${(progress * 100).roundToInt()}%", style = Type.time)
        }
    }
}
