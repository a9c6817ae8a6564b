package biz.evvifen.riffalong.core

/**
 * Chords snapped to beats, for showing one chord per beat.
 */
data class ChordChart(
    val beats: List<Beat>,
    /** Beat indices per bar, in order; empty only when there are no beats. */
    val bars: List<IntRange>,
    val key: Key,
    /** Where the last beat ends. */
    val end: Double,
) {
    data class Beat(
        val time: Double,
        /** Index into [bars]. Zero when there are no downbeats. */
        val bar: Int,
        /** 1-based position within the bar. */
        val position: Int,
        val chord: ChordLabel,
        /** True when [chord] differs from the previous beat's: the beat to put text over. */
        val changes: Boolean,
    )

    data class Span(val start: Double, val end: Double)

    /**
     * The index of the beat sounding at [at], or `null` before the first one. Tolerant by
     * 50 ms.
     */
    fun beatIndex(at: Double): Int? {
        val first = beats.firstOrNull() ?: return null
        /**
         * Written as a negation so that a NaN `at` also returns null.
         */
        if (!(at >= first.time - 0.05)) return null
        var lo = 0
        var hi = beats.size - 1
        while (lo < hi) {
            // Rounding up moves `lo` forward every time it is set, so the loop always ends. It
            // finds the last beat starting no later than `at` + 50 ms.
            val mid = (lo + hi + 1) / 2
            if (beats[mid].time <= at + 0.05) lo = mid else hi = mid - 1
        }
        return lo
    }

    /**
     * The span a chord shown on beat [from] runs over: until the next chord change ahead,
     * or the end of the chart.
     */
    fun span(from: Int): Span {
        var last = from
        // Beats that repeat the chord extend the span.
        while (last + 1 < beats.size && !beats[last + 1].changes) last += 1
        val end = if (last + 1 < beats.size) beats[last + 1].time else this.end
        return Span(beats[from].time, end)
    }

    companion object {
        operator fun invoke(
            analysis: SongAnalysis,
            fixes: List<ChordFix> = emptyList(),
        ): ChordChart {
            val segments = applying(fixes, analysis.chords)
            val times = analysis.beats
            val positions = ChordDecoder.positions(times, analysis.downbeats)
            // Mean beat spacing, used as the length of the last beat. For example, beats at 0, 1
            // and 2 give 1.0. With fewer than two beats it is 0.5.
            val period = if (times.size > 1) (times.last() - times.first()) / (times.size - 1) else 0.5
            val beats = ArrayList<Beat>(times.size)
            val bars = ArrayList<IntRange>()
            var barStart = 0
            for (i in times.indices) {
                val t = times[i]
                // A downbeat closes the bar before it. Beat 0 never closes an empty bar.
                if (i > 0 && positions[i] == 1) {
                    bars.add(barStart until i)
                    barStart = i
                }
                // Takes the chord that covers most of the time up to the next beat.
                val chord = chord(segments, from = t, to = if (i + 1 < times.size) times[i + 1] else t + period)
                beats.add(
                    Beat(
                        time = t,
                        bar = bars.size,
                        position = positions[i],
                        chord = chord,
                        changes = i == 0 || beats[i - 1].chord != chord,
                    ),
                )
            }
            // Closes the last bar. With no beats, bars stays empty.
            if (times.isNotEmpty()) bars.add(barStart until times.size)
            val end = (times.lastOrNull() ?: 0.0) + period
            val key = Key.estimate(
                beats.mapIndexed { i, b ->
                    Key.ChordDuration(b.chord, duration = (if (i + 1 < beats.size) beats[i + 1].time else end) - b.time)
                },
            )
            return ChordChart(beats, bars, key, end)
        }

        /** The chord of the segment covering most of the interval, or no chord when none does. */
        internal fun chord(segments: List<ChordDecoder.Segment>, from: Double, to: Double): ChordLabel {
            var bestLabel: String? = null
            var bestOverlap = 0.0
            for (s in segments) {
                if (!(s.end > from && s.start < to)) continue
                val overlap = swiftMin(s.end, to) - swiftMax(s.start, from)
                // Strictly greater, so on a tie the earlier segment in the list wins.
                if (overlap > bestOverlap) {
                    bestOverlap = overlap
                    bestLabel = s.label
                }
            }
            return bestLabel?.let { ChordLabel(it) } ?: ChordLabel.noChord
        }

        /**
         * The track's segments with [fixes] laid over them, each fix replacing what it covers
         * and cutting the segments it overlaps.
         */
        internal fun applying(fixes: List<ChordFix>, to: List<ChordDecoder.Segment>): List<ChordDecoder.Segment> {
            // Fixes apply in list order, so a later fix overrides an earlier one where they
            // overlap.
            var out = to
            for (fix in fixes) {
                // Skips empty, inverted and NaN fixes.
                if (!(fix.end > fix.start)) continue
                val next = ArrayList<ChordDecoder.Segment>(out.size + 2)
                for (s in out) {
                    // Segments that only touch a fix's edge are kept whole. Overlapping ones keep
                    // only their parts outside the fix.
                    if (s.end <= fix.start || s.start >= fix.end) next.add(s) else {
                        if (s.start < fix.start) next.add(ChordDecoder.Segment(s.start, fix.start, s.label))
                        if (s.end > fix.end) next.add(ChordDecoder.Segment(fix.end, s.end, s.label))
                    }
                }
                next.add(ChordDecoder.Segment(fix.start, fix.end, fix.label))
                out = next.sortedWith { a, b -> if (a.start < b.start) -1 else if (b.start < a.start) 1 else 0 }
            }
            return out
        }
    }
}
