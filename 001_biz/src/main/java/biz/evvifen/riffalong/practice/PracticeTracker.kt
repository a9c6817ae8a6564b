package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.tabs.PlayedBar
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.IntRange

/**
 * Records how practice went, from the playback frames it is fed.
 *
 * Two responsibilities:
 *
 *  - Learn which **bars** you've cleared cleanly.
 *
 *  - Spot **trouble spots** you never named. A loop you never opened a
 *    workspace on is an invisible stuck point, so we offer it.
 */
class PracticeTracker {
    /** The chart's bars, in playing order. */
    var bars: List<PlayedBar> = emptyList()
        private set

    /** Beat anchors in tab time, used by the count-in. */
    var beats: List<Double> = emptyList()

    /** The bars your workspaces hold, for trouble-spot dedup. */
    var openSections: List<TrickySection> = emptyList()

    // Bars marked so far, and what accumulated since the last takeChanges().
    private var played = HashSet<Int>()
    private var newlyPlayed = HashSet<Int>()
    private var sectionLoops = HashMap<String, Pair<Int, Float>>()

    // Clean-run tracking for last-bar detection.
    private var lastAudio: Double? = null
    private var current: Int? = null
    private var enteredNearStart = false
    private var runIsClean = false

    // Trouble-spot tracking on the current loop.
    private var loopBars: IntRange? = null
    private var loopRestarts = 0
    private var loopTopRate = 0F
    private val offered = HashSet<IntRange>()

    var onPlayedThrough: (() -> Unit)? = null
    var onSuggestTricky: ((IntRange) -> Unit)? = null

    /// ---- Marks ---------------------------------------------------------

    /** Load the chart and the bars already marked, so we never re-mark one. */
    fun load(
        bars: List<PlayedBar>,
        played: Set<Int>,
    ) {
        this.bars = bars
        this.played = played.toHashSet()
        // Clears the cached bar so barIndex never checks an index from the previous chart.
        current = null
        lastAudio = null
    }

    fun playingChanged(
        playing: Boolean,
        audio: Double,
        tab: Double,
    ) {
        // Only a run that started near the top, at 1x, with no loop on, may end
        // in a clean play-through. A loop can never reach the end.
        runIsClean = playing && (audio < 1.5 || bars.firstOrNull()?.let { tab < it.end } == true)

        this.lastAudio = audio
    }

    /**
     * Feed every playing frame. [looping] is true inside a loop, where a
     * clean play-through does not count.
     */
    fun update(
        audio: Double,
        tab: Double,
        rate: Float,
        looping: Boolean,
        duration: Double,
    ) {
        val last = lastAudio
        // Continuous means audio moved forward by under 0.3 s since the previous frame; a first
        // frame, a rewind or a seek breaks it.
        val continuous = last != null && audio >= last && audio - last < 0.3
        lastAudio = audio

        // A jump, any speed other than 1x, or a loop ends the clean run.
        if (!continuous || rate != 1F || looping) runIsClean = false

        // A clean run earns its last bar the moment it reaches the end.
        if (runIsClean && duration > 0 && audio >= duration - 0.6) {
            // Cleared before the callback so one run reports the end only once.
            runIsClean = false
            onPlayedThrough?.invoke()
        }

        val index = barIndex(tab)
        if (index == null) {
            current = null
            return
        }

        if (index != current) {
            val bar = bars[index]
            // You only earn this bar if you heard it all the way through.
            enteredNearStart = continuous && current == index - 1 ||
                tab - bar.start < (bar.end - bar.start) * 0.25
            current = index
        }

        val bar = bars[index]
        // Marked once the playhead is in the bar's last 10% (9.8 for 8..10); the `played` check
        // keeps a bar from being reported twice.
        if (enteredNearStart && continuous && tab >= bar.end - (bar.end - bar.start) * 0.1 &&
            bar.bar !in played
        ) {
            played.add(bar.bar)
            newlyPlayed.add(bar.bar)
        }
    }

    private fun barIndex(tab: Double): Int? {
        val first = bars.firstOrNull() ?: return null
        val last = bars.last()
        if (tab < first.start || tab >= last.end) return null
        // Usually still in the current bar. Only search on a move.
        val cur = current
        if (cur != null && cur >= 0 && cur < bars.size &&
            bars[cur].start <= tab && tab < bars[cur].end
        ) return cur
        // Finds the last bar whose start is at or before tab, which assumes bars are sorted by
        // start.
        var lo = 0
        var hi = bars.size - 1
        while (lo < hi) {
            // Rounding mid up keeps the loop moving when hi == lo + 1; rounding down would repeat
            // lo = mid forever.
            val mid = (lo + hi + 1) / 2
            if (bars[mid].start <= tab) lo = mid else hi = mid - 1
        }
        return lo
    }

    /// ---- Tempo ---------------------------------------------------------

    /**
     * Beats per bar at [audio] (clamped to 2..8, 4 outside the chart) and the
     * audible length of one beat in seconds.
     *
     * Null where there is no usable tempo: too few anchors, or an interval
     * that is not a beat. No count is better than a wrong one.
     */
    fun countIn(
        audio: Double,
        map: TabTimeMap,
    ): Pair<Int, Double>? {
        if (beats.size <= 1) return null
        val tab = map.tabTime(audio)
        // The 0.05 tolerance lets an anchor just behind the playhead still be used.
        var k = beats.indexOfFirst { it >= tab - 0.05 }
        if (k < 0) k = beats.size - 2
        // Keeps k + 1 a valid index, so past the last anchor the final interval is used.
        k = k.coerceIn(0, beats.size - 2)
        // Measured in audio time, so a slowed playback gives a longer beat.
        val interval = map.audioTime(beats[k + 1]) - map.audioTime(beats[k])
        // 60 / 0.15 = 400 and 60 / 2.0 = 30 beats per minute bound what is accepted.
        if (interval <= 0.15 || interval >= 2.0) return null

        // The bar's length divided by the anchor spacing; four when the
        // playhead is outside the chart.
        val tabBeat = beats[k + 1] - beats[k]
        // A bar 2.0 tab units long with anchors 0.5 apart gives 4 beats.
        val beatsPerBar =
            barIndex(tab)?.let { ((bars[it].end - bars[it].start) / tabBeat).roundToInt() } ?: 4

        return beatsPerBar.coerceIn(2, 8) to interval
    }

    /// ---- Trouble spots -------------------------------------------------

    /**
     * The visible loop changed, so its trouble count starts over. A new loop
     * with a stale count is a trouble spot you get offered for material you
     * never practised.
     */
    fun loopChanged(tabRange: ClosedFloatingPointRange<Double>?) {
        // Judge the finished loop before it disappears.
        val finished = loopBars
        // Pro offers a finished loop that was restarted at least once and never reached 1x.
        if (Plan.current == Plan.Pro &&
            finished != null &&
            loopRestarts >= 1 &&
            loopTopRate < 1F
        ) {
            offer(finished)
        }
        loopBars = tabRange?.let { barsWithin(it) }
        loopRestarts = 0
        loopTopRate = 0F
    }

    fun loopRestarted(rate: Float) {
        val loop = loopBars ?: return
        loopRestarts += 1
        loopTopRate = maxOf(loopTopRate, rate)

        // Credit every workspace this loop overlaps.
        for (section in openSections) {
            // Inclusive overlap test on bar numbers.
            if (section.bars.first <= loop.last && section.bars.last >= loop.first) {
                val (times, top) = sectionLoops[section.id] ?: (0 to 0F)
                sectionLoops[section.id] = (times + 1) to maxOf(top, rate)
            }
        }

        // The free plan offers after three restarts.
        if (Plan.current == Plan.Free && loopRestarts >= 3) offer(loop)
    }

    private fun barsWithin(range: ClosedFloatingPointRange<Double>): IntRange? {
        // Bars whose span lies inside the range, with a small grace for the
        // ruler's edges rounding differently from the bar geometry.
        val inside =
            bars
                .filter { it.start >= range.start - 0.1 && it.end <= range.endInclusive + 0.1 }
                .map { it.bar }
        val lo = inside.minOrNull()
        val hi = inside.maxOrNull()
        // These are bar numbers from PlayedBar.bar, not list indices.
        if (lo != null && hi != null) return lo..hi
        // Nothing fit entirely (a range can start mid-bar). Fall back to the
        // bar under its middle, rather than refusing to count it at all.
        val mid = barIndex((range.start + range.endInclusive) / 2) ?: return null
        return bars[mid].bar..bars[mid].bar
    }

    private fun offer(range: IntRange) {
        // Each range is offered at most once; `offered` is never cleared, not even by load.
        if (range in offered) return
        // Already looked at: leave it alone.
        if (openSections.any { it.bars.first <= range.last && it.bars.last >= range.first }) return
        offered.add(range)
        onSuggestTricky?.invoke(range)
    }

    /// ---- Flush ---------------------------------------------------------

    data class Changes(
        val playedBars: Set<Int>,
        val sectionLoops: Map<String, Pair<Int, Float>>,
    ) {
        val isEmpty: Boolean
            get() = playedBars.isEmpty() && sectionLoops.isEmpty()
    }

    /** Drain what accumulated since the last call. */
    fun takeChanges(): Changes {
        // Copies are handed out and fresh containers replace the buffers; `played` keeps every
        // mark.
        val out = Changes(newlyPlayed.toSet(), sectionLoops.toMap())
        newlyPlayed = HashSet()
        sectionLoops = HashMap()
        return out
    }

    private fun Double.near(other: Double) = kotlin.math.abs(this - other) < 1e-9
}
