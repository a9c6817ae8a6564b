package biz.evvifen.riffalong.core

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sign
import kotlin.math.truncate

/**
 * Kotlin versions of the Swift/Foundation numeric and string helpers used by
 * the shared engine.
 */

/** Swift `Double.rounded()`: to integral, halfway away from zero. */
internal fun Double.rounded(): Double {
    // Comparing the dropped fraction with 0.5 rounds ties away from zero: 2.5 gives 3.0 and -2.5
    // gives -3.0.
    val truncated = truncate(this)
    return if (abs(this - truncated) >= 0.5) truncated + sign(this) else truncated
}

private val LN2 = ln(2.0)

/**
 * `log₂(x)` computed as `e + ln(m) / ln 2` with `x = m·2^e, m ∈ [1, 2)`.
 * Non-positive, infinite and subnormal inputs fall back to `log2`.
 */
internal fun swiftLog2(x: Double): Double {
    if (x <= 0.0 || x.isInfinite()) return log2(x)
    val e = Math.getExponent(x)
    // Subnormals report an exponent below MIN_EXPONENT, and scaling them would not land m in [1,
    // 2).
    if (e < java.lang.Double.MIN_EXPONENT) return log2(x)
    val m = Math.scalb(x, -e)
    // m == 1 gives ln(1) == 0, so log₂(2^k) is exactly k.
    return if (m == 1.0) e.toDouble() else e + ln(m) / LN2
}

/**
 * A tie returns y, and a NaN y returns x. This differs from kotlin.math.max, which returns NaN if
 * either side is NaN.
 */
internal fun swiftMax(x: Double, y: Double) = if (y >= x) y else x

/**
 * A tie returns x, and a NaN y returns x.
 */
internal fun swiftMin(x: Double, y: Double) = if (y < x) y else x

/**
 * Trims U+0009–U+000D, U+0085 and Unicode space, line and paragraph
 * separators from both ends.
 */
internal fun String.trimmingWhitespacesAndNewlines(): String {
    fun trims(c: Char): Boolean {
        if (c in '\t'..'\r' || c == '\u0085') return true
        // Character.getType returns an Int, but the separator constants are Byte.
        val type = Character.getType(c).toByte()
        return type == Character.SPACE_SEPARATOR || type == Character.LINE_SEPARATOR ||
            type == Character.PARAGRAPH_SEPARATOR
    }
    var lo = 0
    var hi = length
    while (lo < hi && trims(this[lo])) lo++
    while (hi > lo && trims(this[hi - 1])) hi--
    return substring(lo, hi)
}

/** Swift `String.split(separator:omittingEmptySubsequences:)` with a `maxSplits` cap. */
internal fun String.swiftSplit(separator: Char, maxSplits: Int = Int.MAX_VALUE): List<String> {
    val parts = mutableListOf<String>()
    var start = 0
    var i = 0
    while (i < length) {
        if (this[i] != separator) {
            i++
            continue
        }
        // Empty pieces from adjacent, leading or trailing separators are dropped, so ",a,,b,"
        // gives ["a", "b"].
        val nonEmpty = i > start
        if (nonEmpty) parts.add(substring(start, i))
        i++
        start = i
        // Only non-empty parts count toward the cap. The rest is kept whole, separators included,
        // so "a,,b,c" with maxSplits 1 gives ["a", ",b,c"].
        if (nonEmpty && parts.size == maxSplits) break
    }
    if (start < length) parts.add(substring(start))
    return parts
}
