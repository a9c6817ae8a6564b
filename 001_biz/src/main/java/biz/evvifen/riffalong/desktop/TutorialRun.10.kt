package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.theme.theme

private class TutorialRun {

    private fun DrawScope.drawPointer(at: Offset) {
        // Drawn before the arrow so the arrow stays on top of the halo.
        if (pressed) {
            // Filled halo plus ring while the pointer is pressed.
            drawCircle(theme.mark.copy(alpha = 0.35f), 15.dp.toPx(), at)
            drawCircle(theme.mark, 15.dp.toPx(), at, style = Stroke(1.5.dp.toPx()))
        }
        // One dp in pixels, so the arrow scales with density: at density 2, u is 2 px and the 17
        // dp shaft is 34 px.
        val u = 1.dp.toPx()
        val arrow = Path().apply {
            // The path starts at the tip, so the tip sits exactly on the pointer position.
            moveTo(at.x, at.y); lineTo(at.x, at.y + 17 * u); lineTo(at.x + 4 * u, at.y + 13.5f * u); lineTo(at.x + 7 * u, at.y + 20 * u)
            lineTo(at.x + 10 * u, at.y + 18.6f * u); lineTo(at.x + 7.2f * u, at.y + 12.4f * u); lineTo(at.x + 12.3f * u, at.y + 12.4f * u); close()
        }
        // Black fill with a white outline, drawn twice.
        drawPath(arrow, Color.Black)
        drawPath(arrow, Color.White, style = Stroke(1.2f * u))
        drawPath(arrow, Color.Black.copy(alpha = 0.9f))
        drawPath(arrow, Color.White, style = Stroke(1.4f * u))
    }
}
