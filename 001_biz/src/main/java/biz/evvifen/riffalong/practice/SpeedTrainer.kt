package biz.evvifen.riffalong.practice

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

data class SpeedTrainer(
    val start: Double,
    val end: Double,
    val step: Double,
    val every: Int,
) {
    /** The ladder: start → end, stepping by [step], ending exactly at [end]. */
    val rates: List<Double>
        get() {
            if (step < 0.01 || end <= start) return listOf(start)
            var out = mutableListOf<Double>()
            var r = start
            while (r < end - 0.0001 && out.size < 200) {
                out.add(r)
                // Rounding to hundredths stops float drift: 0.5 stepping 0.1 to 1.0 gives 0.5,
                // 0.6, 0.7, 0.8, 0.9, 1.0.
                r = (min(end, r + step) * 100).roundToInt() / 100.0
            }
            out.add(end)
            return out
        }

    /** Loops needed to reach the final rate (1 = the first pass is already there). */
    val loopReachingEnd: Int
        get() = (rates.size - 1) * every + 1

    /** Rate in force after [afterPasses] completed passes. */
    fun rate(afterPasses: Int): Double {
        val r = rates
        // every below 1 is treated as 1, avoiding division by zero; past the top rung the rate
        // stays at end.
        val rung = afterPasses / max(every, 1)
        return r[min(r.size - 1, rung)]
    }
}
