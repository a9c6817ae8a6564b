package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.theme.theme

internal class TutorialRun {

    // Start of the given bar in audio time, never before zero.
    fun barStart(bar: Int): Double =
        audio(c.practice.bars.first { it.bar == bar }.start).coerceAtLeast(0.0)

    /**
     * Fixed-height strip with title and caption, plus a keycap when one is set.
     */
    @Composable
    private fun CaptionBar() {
        Row(
            Modifier.fillMaxWidth().height(70.dp).background(Color(0xFF0A0C1A)).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text all width the keycap leaves, so the keycap keeps its
            // natural size at the right end. With no keycap, the text spans the whole row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = Type.small.copy(color = theme.mark, fontWeight = FontWeight.SemiBold))
                // Capped at two lines so a long caption stays inside the fixed 70dp bar.
                Text(caption, maxLines = 2, style = Type.title.copy(fontSize = 17.sp, fontWeight = FontWeight.Medium))
            }
            // The key to press, held against the dark bar like a keycap.
            keycap?.let { key ->
                Text(key, style = Type.title.copy(fontSize = 18.sp),
                    modifier = Modifier.background(theme.raised, RoundedCornerShape(8.dp))
                        .border(1.dp, theme.mark, RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
    }

}
