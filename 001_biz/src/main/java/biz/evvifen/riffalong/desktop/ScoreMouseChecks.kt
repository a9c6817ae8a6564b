package biz.evvifen.riffalong.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Screen point of a bar's first beat, from alphaTab's bounds lookup; null when the bar isn't found.
 */
private suspend fun barPoint(state: DesktopState, bar: Int): Pair<Double, Double>? {
    val view = state.controller!!.tab.view
    val point = view.evaluate(
        """
        (function () {
          const look = window.RiffalongAlphaTab.renderer.boundsLookup;
          const rect = document.getElementById('alphaTab').getBoundingClientRect();
          for (const system of look.staffSystems) for (const master of system.bars) {
            if (master.index !== $bar) continue;
            const beat = master.bars[0].beats[0];
            return (rect.left + beat.onNotesX) + ',' + (rect.top + master.visualBounds.y + master.visualBounds.h / 2);
          }
          return null;
        })()
        """.trimIndent(),
    ) as String? ?: return null
    // The script's result may arrive wrapped in quotes, so strip them before splitting "x,y".
    val parts = point.trim('"').split(',')
    // Anything but two numeric parts, such as a quoted "null", yields null instead of throwing.
    return if (parts.size == 2 && parts[0].toDoubleOrNull() != null && parts[1].toDoubleOrNull() != null)
        parts[0].toDouble() to parts[1].toDouble() else null
}

/**
 * Click on a bar's notes (clicks = 2 double-clicks).
 */
suspend fun clickBar(state: DesktopState, bar: Int, clicks: Int = 1): Boolean {
    val view = state.controller!!.tab.view
    val (x, y) = barPoint(state, bar) ?: return false
    withContext(Dispatchers.IO) {
        // Move, press, then release at one point, with the same clicks count on press and release.
        view.mouse("mouseMoved", x, y)
        view.mouse("mousePressed", x, y, pressed = true, clicks = clicks)
        view.mouse("mouseReleased", x, y, clicks = clicks)
    }
    // Waits 250 ms before reporting success.
    delay(250)
    return true
}
