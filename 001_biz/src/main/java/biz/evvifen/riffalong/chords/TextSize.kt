package biz.evvifen.riffalong.chords

import kotlin.math.abs
import kotlin.math.roundToInt

/** Reading-size steps shared by the tab and chords zooms: 80%–200%. */
object TextSize {
    val steps = listOf(0.8, 0.9, 1.0, 1.15, 1.3, 1.5, 1.75, 2.0)

    /** Step `by` positions from the current value (snapping to the nearest step first). */
    fun step(value: Double, by: Int): Double {
        // Nearest step wins: 1.2 snaps to 1.15, so step(1.2, 1) gives 1.3.
        val i = steps.indices.minByOrNull { abs(steps[it] - value) } ?: 2
        // Clamped, so stepping past either end stays at 80% or 200%.
        return steps[(i + by).coerceIn(0, steps.lastIndex)]
    }

    fun percent(value: Double): String = "${(value * 100).roundToInt()}%"

    const val TAB_KEY = "size.tab"
    const val CHORDS_KEY = "size.chords"
}
