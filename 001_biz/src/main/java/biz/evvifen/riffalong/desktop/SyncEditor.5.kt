package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.sync.Waveform
import biz.evvifen.riffalong.theme.theme

private fun DrawScope.drawSyncTimeline(
    waveform: Waveform, color: Color,
    beats: List<Double>, handles: List<Handle>, map: TabTimeMap,
    selected: Double?, overHandle: Handle?,
    measurer: TextMeasurer,
    widthState: MutableState<Float>,
    grabbedState: MutableState<Handle?>,
    dragTimeState: MutableState<Double?>,
    start: Double, px: Float, clock: Double, density: Density,
    labelHeight: Float,
) {
    setWidth(widthState, size.width)
    val top = labelHeight
    // The waveform is centred in the area below the label strip, and half its height is kept 4dp
    // short so peaks never touch the strip or the bottom edge.
    val mid = top + (size.height - top) / 2
    val half = (size.height - top) / 2 - 4.dp.toPx()
    run {
        val dp = density.density
        var x = 0f
        while (x < size.width) {
            val t = start + x / px
            // One column per dp samples the peak over the time that column covers; at px = 100 and
            // a density of 2, each column spans 0.02 s.
            val amp = waveform.peak(t, t + dp / px)
            if (amp > 0.01f) {
                val barHalf = amp * half
                drawRect(color.copy(alpha = 0.8f), Offset(x, mid - barHalf), Size(dp, 2f * barHalf))
            }
            x += dp
        }
    }
    /* Beat ticks only when they're far enough apart to read as a grid; zoomed out they would
     * blur into noise. */
    run {
        val tabBeats = beats.map { map.audioTime(it) }
        // Spacing is judged from the first two beats only; with fewer than two beats it is 0, so
        // no ticks are drawn.
        val minSpacing = if (tabBeats.size > 1) (tabBeats[1] - tabBeats[0]) * px else 0.0
        if (minSpacing > (10 * density.density)) {
            for (t in tabBeats) {
                val beatX = timeToX(start, px, t)
                // The 2px slack keeps ticks lying on the very edge.
                if (beatX < -2f || beatX > size.width + 2f) continue
                drawLine(theme.ink.copy(alpha = 0.35f), Offset(beatX, top), Offset(beatX, top + 6.dp.toPx()), strokeWidth = 1f)
                drawLine(theme.ink.copy(alpha = 0.35f), Offset(beatX, size.height - 6.dp.toPx()), Offset(beatX, size.height), strokeWidth = 1f)
            }
        }
    }
    /* Bar labels are chips at each barline, numbered by bar. When they'd crowd (zoomed out) only
     * every Nth bar is labelled; strong and hovered handles always show theirs. */
    val barGap = run {
        val widths = handles.filter { it.bar != null }.map { it.tabTime }.zipWithNext { a, b -> b - a }.sorted()
        // Median pixel width between numbered bars (the upper middle one for an even count); with
        // fewer than two numbered handles it falls back to 100.
        if (widths.isEmpty()) 100f else (widths[widths.size / 2] * px).toFloat()
    }
    /* Label every barline when zoomed in; as bars get narrower, fewer labels qualify. */
    val labelEvery = kotlin.math.max(1, kotlin.math.ceil((28 * density.density) / kotlin.math.max(barGap, 1f)).toInt())
    for (h in handles) {
        val grabbedT = grabbedHandle(grabbedState)
        // Handles are matched by tab time within 0.001 rather than by identity.
        val driven = grabbedT != null && kotlin.math.abs(grabbedT.tabTime - h.tabTime) < 0.001
        // The grabbed handle follows the live drag time so it moves before the map is updated.
        val t = if (driven) dragTimeOf(dragTimeState) ?: map.audioTime(h.tabTime) else map.audioTime(h.tabTime)
        val x = timeToX(start, px, t)
        // The 30dp margin keeps chips whose line is just off screen but whose body still shows.
        if (x < -30 * density.density || x > size.width + 30 * density.density) continue
        val isSelected = selected != null && kotlin.math.abs(selected - h.tabTime) < 0.001
        val hovered = overHandle != null && kotlin.math.abs(overHandle.tabTime - h.tabTime) < 0.001
        val strong = h.pinned || driven || isSelected
        val lineColor = when {
            driven || isSelected -> theme.accent
            h.pinned -> theme.mark
            hovered -> theme.ink.copy(alpha = 0.8f)
            else -> theme.ink.copy(alpha = 0.45f)
        }
        /* Line from below the label strip down to the bottom. */
        drawLine(
            lineColor,
            Offset(x, top), Offset(x, size.height),
            strokeWidth = if (strong) 2 * density.density else density.density,
        )
        /* Handles without a bar number always get a label; numbered ones when strong, hovered,
         * or on every Nth bar. */
        val isBarLabeled = h.bar?.let { strong || hovered || it % labelEvery == 0 } ?: true
        if (isBarLabeled) {
            // Bars are shown numbered from 1.
            val label = h.bar?.let { "${it + 1}" } ?: "•"
            val lm = measurer.measure(label, TextStyle(color = if (strong) theme.onMark else theme.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = uiFont, fontFeatureSettings = "tnum"))
            val chipW = kotlin.math.max(lm.size.width + 10 * density.density, 18 * density.density)
            val chipH = top - 6 * density.density
            val chipColor = when {
                strong -> lineColor
                hovered -> theme.muted.copy(alpha = 0.55f)
                else -> theme.raised
            }
            /* The chip sits just right of its own barline. */
            drawRoundRect(chipColor, Offset(x - 1, 3 * density.density), Size(chipW, chipH), CornerRadius(6 * density.density))
            drawText(lm, topLeft = Offset(x - 1 + (chipW - lm.size.width) / 2, 3 * density.density + (chipH - lm.size.height) / 2))
        }
        /* Readout only while actually seeking (mouse down), not for mere hover. */
        if (driven && dragTimeOf(dragTimeState) != null) {
            val timeLabel = measurer.measure(precise(t), TextStyle(color = theme.ink, fontSize = 11.sp, fontFamily = uiFont, fontFeatureSettings = "tnum"))
            // Clamped so the readout never runs past the right edge.
            val rx = minOf(x + 6 * density.density, size.width - timeLabel.size.width - 6 * density.density)
            drawRect(theme.ground.copy(alpha = 0.85f), Offset(rx - 3 * density.density, size.height - timeLabel.size.height - 8 * density.density), Size(timeLabel.size.width + 6 * density.density, timeLabel.size.height.toFloat()))
            drawText(timeLabel, topLeft = Offset(rx, size.height - timeLabel.size.height - 8 * density.density))
        }
    }
    // The playhead is drawn last so it stays on top.
    val cx = timeToX(start, px, clock)
    drawLine(theme.ink, Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1.5f * density.density)
}
