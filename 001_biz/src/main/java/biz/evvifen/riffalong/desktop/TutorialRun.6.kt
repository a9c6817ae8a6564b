package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class TutorialRun(
    val c: SongController,
) {
    // --- score-lane gestures (global coords, mapped to the TAB's local frame) ---

    /** Clicks [clicks] times at problem bar [bar]. */
    suspend fun clickBar(bar: Int, clicks: Int = 1) {
        val p = barPoint(bar)
        moveTo(p.x, p.y)                                    // hover the bar
        val pt = pagePoint(p)
        val view = c.tab.view
        pressed = true                                      // held while the press lands
        // Runs off the caller's dispatcher, and the press stays shown until it returns.
        withContext(Dispatchers.IO) { scoreClick(view, pt, clicks) }
        hold(90)                                            // brief held press
        pressed = false
        hold(220)
    }

    /**
     * Click-and-drag from problem bar [from] to [to], moving the pointer through
     * intermediate points between the two bars.
     */
    suspend fun dragBars(from: Int, to: Int) {
        val a = barPoint(from)
        val b = barPoint(to)
        moveTo(a.x, a.y)                                    // hover the start
        // The view is read once, before switching to IO, so every drag call targets the same view.
        val view = c.tab.view
        val start = pagePoint(a)
        pressed = true                                      // press + hold while dragging
        withContext(Dispatchers.IO) { scoreDragStart(view, start) }
        val steps = 18
        for (i in 1..steps) {
            // Step i moves i/18 of the way, so i = 9 is the midpoint and i = 18 lands exactly on
            // b.
            val fx = a.x + (b.x - a.x) * i / steps
            val fy = a.y + (b.y - a.y) * i / steps
            pointer = Offset(fx, fy)                        // cursor follows the drag
            val q = pagePoint(pointer)
            withContext(Dispatchers.IO) { scoreDragStep(view, q) }
            hold(45)                                        // linger on each intermediate point
        }
        // The pointer already sits on b after the last step, so the drag ends where it was last
        // shown.
        val end = pagePoint(b)
        withContext(Dispatchers.IO) { scoreDragEnd(view, end) }
        pressed = false                                     // release as the drag lands
        hold(300)
    }

    /** Audio time for [time], from the tab's time map. */
    fun audio(time: Double): Double = c.tab.timeMap.audioTime(time)
}
