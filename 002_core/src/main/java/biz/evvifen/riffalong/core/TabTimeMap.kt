package biz.evvifen.riffalong.core

import kotlin.math.abs

/**
 * The user's correction of the tab↔audio alignment, stored as sync points plus a
 * constant [offset]. A point says that the tab at its `tabTime` is heard at its `audioTime`.
 *
 * Between two adjacent points the mapping runs at a constant rate (the slope of the
 * segment, clamped to [rateRange]), so a drift is corrected by speeding up or slowing
 * down only the affected stretch while the rest of the tab stays in sync. Outside the
 * outermost points the mapping continues at the end segment's rate. With a single point
 * the mapping is that point's shift; with no points it is the plain [offset].
 */
class TabTimeMap(
    points: List<SyncPoint> = emptyList(),
    val offset: Double = 0.0,
) {
    /** Sync points sorted by `audioTime`. */
    val points: List<SyncPoint> = points.sortedBy { it.audioTime }

    companion object {
        /** Clamp for the correction rate, so a bad point can't blow up playback speed. */
        val rateRange: ClosedFloatingPointRange<Double> = 0.5..2.0
    }

    /** The tab time that sounds at audio time [atAudio]. */
    fun tabTime(atAudio: Double): Double {
        val first = points.firstOrNull() ?: return atAudio + offset
        // Once any point exists, offset no longer takes part in the mapping.
        if (points.size <= 1) return atAudio + (first.tabTime - first.audioTime)
        val i = segmentIndex { it.audioTime <= atAudio }
        val a = points[i]
        val b = points[i + 1]
        // E.g. points (audio 10, tab 12) and (20, 24) give rate 1.2, so audio 15 maps to 12 + 5 ×
        // 1.2 = 18.
        return a.tabTime + (atAudio - a.audioTime) * rate(a, b)
    }

    /** The audio time at which the tab at [atTab] is heard (inverse of [tabTime]). */
    fun audioTime(atTab: Double): Double {
        val first = points.firstOrNull() ?: return atTab - offset
        if (points.size <= 1) return atTab - (first.tabTime - first.audioTime)
        val i = segmentIndex { it.tabTime <= atTab }
        val a = points[i]
        val b = points[i + 1]
        // The clamp keeps the rate at least 0.5, so this division never hits zero.
        return a.audioTime + (atTab - a.tabTime) / rate(a, b)
    }

    /** The correction rate (dTab/dAudio) of the segment containing [atAudio] — 1.0 with fewer than two points. */
    fun rate(atAudio: Double): Double {
        if (points.size <= 1) return 1.0
        val i = segmentIndex { it.audioTime <= atAudio }
        return rate(points[i], points[i + 1])
    }

    /** A new map with a sync point added, replacing anything within [replaceWithin] seconds of it. */
    fun adding(point: SyncPoint, replaceWithin: Double = 1.5): TabTimeMap {
        // A point within replaceWithin on either axis is dropped as the same spot.
        val kept = points.filter {
            abs(it.audioTime - point.audioTime) > replaceWithin && abs(it.tabTime - point.tabTime) > replaceWithin
        }
        // Drop every remaining point whose segment with the new point would run at a
        // rate outside rateRange, so the new point wins over conflicting older ones.
        val filtered = kept.filterNot { existing ->
            val before = if (existing.audioTime < point.audioTime) existing else point
            val after = if (existing.audioTime < point.audioTime) point else existing
            // Kept points are over replaceWithin away in audio, so with the default this never
            // divides by zero.
            val r = (after.tabTime - before.tabTime) / (after.audioTime - before.audioTime)
            r !in rateRange
        }
        // The constructor re-sorts by audio time, so appending here is enough.
        return TabTimeMap(filtered + point, offset)
    }

    /** The sync points the user added by hand. */
    val manualPoints: List<SyncPoint>
        get() = points.filter { !it.isAutomatic }

    /**
     * Build a map from automatically-detected [automatic] alignment points, keeping every
     * user-added point authoritative: a detected point that lands within [keepAwayFrom]
     * seconds of a user point is dropped so it can't override a deliberate correction,
     * and the combined set is ordered by tab time and then pruned of detected points
     * that would make a segment run backwards or at a rate outside [rateRange].
     */
    fun withAutomatic(automatic: List<SyncPoint>, keepAwayFrom: Double = 1.0): TabTimeMap {
        val manual = manualPoints
        val kept = automatic.filter { a ->
            manual.all { abs(it.audioTime - a.audioTime) > keepAwayFrom && abs(it.tabTime - a.tabTime) > keepAwayFrom }
        }
        val merged = (manual + kept).sortedBy { it.tabTime }.toMutableList()
        // For a segment that isn't ahead in audio or has an out-of-range rate, remove the
        // detected point of the pair (the later one first); two user points are left alone.
        var i = 1
        while (i < merged.size) {
            val a = merged[i - 1]
            val b = merged[i]
            val dAudio = b.audioTime - a.audioTime
            // The floor only avoids dividing by zero; a non-positive dAudio already counts as
            // collapsing below.
            val rate = (b.tabTime - a.tabTime) / dAudio.coerceAtLeast(1e-6)
            val collapses = b.audioTime <= a.audioTime || rate !in rateRange
            when {
                !collapses -> i++
                b.isAutomatic -> merged.removeAt(i)
                // Step back so the point that moved into i - 1 is checked against its new left
                // neighbour; never below 1.
                a.isAutomatic -> { merged.removeAt(i - 1); i = maxOf(1, i - 1) }
                else -> i++
            }
        }
        return TabTimeMap(merged, offset)
    }

    /** A new map with the point at [index] removed. */
    fun removingAt(index: Int): TabTimeMap = TabTimeMap(points.toMutableList().apply { removeAt(index) }, offset)

    /** A new map with every sync point cleared, keeping the offset. */
    fun removingAll(): TabTimeMap = TabTimeMap(emptyList(), offset)

    /** A new map with the same points and the given [offset]. */
    fun withOffset(offset: Double): TabTimeMap = TabTimeMap(points, offset)

    override fun equals(other: Any?): Boolean =
        other is TabTimeMap && offset == other.offset && points == other.points

    // Adding 0.0 turns -0.0 into 0.0, matching equals, where the two compare equal.
    override fun hashCode(): Int = points.hashCode() * 31 + (offset + 0.0).hashCode()

    override fun toString(): String = "TabTimeMap(points=$points, offset=$offset)"

    /** Last index `i` with `isBefore(points[i])`, clamped so a right neighbour exists. */
    private inline fun segmentIndex(isBefore: (SyncPoint) -> Boolean): Int {
        // -1 (no point at or before the time) becomes 0, and the cap at size - 2 sends times past
        // the last point to the end segment; callers need at least two points.
        val last = points.indexOfLast(isBefore)
        return minOf(maxOf(last, 0), points.size - 2)
    }

    private fun rate(a: SyncPoint, b: SyncPoint): Double {
        val dAudio = (b.audioTime - a.audioTime).coerceAtLeast(1e-6)
        // Coincident or reversed audio times divide by 1e-6, pushing the rate to a bound; e.g. tab
        // gap 6 over audio gap 2 is 3.0, clamped to 2.0.
        return minOf(maxOf((b.tabTime - a.tabTime) / dAudio, rateRange.start), rateRange.endInclusive)
    }
}
