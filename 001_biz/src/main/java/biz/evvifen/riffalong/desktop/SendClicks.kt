/*
 * Replays a click burst at one point on a score view.
 */
package biz.evvifen.riffalong.desktop

/** Moves the mouse to the packed position [q], then presses and releases it [clicks] times. */
fun sendClicks(view: ScoreView, q: Long, clicks: Int) {
    // The high 32 bits carry x's float bits and the low 32 bits y's.
    val x = Float.fromBits((q ushr 32).toInt()).toDouble()
    val y = Float.fromBits(q.toInt()).toDouble()
    view.mouse("mouseMoved", x, y)
    for (n in 1..clicks) { view.mouse("mousePressed", x, y, pressed = true, clicks = n); view.mouse("mouseReleased", x, y, clicks = n) }
}
