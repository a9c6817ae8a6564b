package biz.evvifen.riffalong.core

import kotlin.math.abs

/** Returns the item whose [value] is nearest to [target], or null for an empty list. */
inline fun <T> List<T>.firstNearest(target: Double, value: (T) -> Double): T? {
    var best: T? = null
    // Never compared on the first pass, because the first item is always taken while best is null.
    var bestDistance = 0.0
    for (item in this) {
        val d = abs(value(item) - target)
        // ties keep the earlier item
        if (best != null && !(d < bestDistance)) continue
        best = item
        bestDistance = d
    }
    return best
}

/** Index of the item whose [value] is nearest to [target], or null for an empty list. */
private inline fun List<Int>.firstNearestIndex(target: Double, value: (Int) -> Double): Int? =
    minByOrNull { abs(value(it) - target) }
