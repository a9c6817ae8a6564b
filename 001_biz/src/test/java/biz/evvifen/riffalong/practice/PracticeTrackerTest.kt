package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.tabs.PlayedBar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PracticeTrackerTest {
    /** Eight two-second bars, tab time equal to audio time. */
    private fun tracker() = PracticeTracker().apply { load(List(8) { PlayedBar(it * 2.0, it * 2.0 + 2, it) }, setOf(7)) }

    private fun PracticeTracker.play(from: Double, to: Double, rate: Float = 1f, looping: Boolean = false) {
        var t = from
        while (t <= to) { update(t, t, rate, looping, duration = 16.0); t += 0.1 }
    }

    @Test
    fun `bars heard from start to end are marked once, and a clean run to the end is a play-through`() {
        val tracker = tracker()
        var through = 0
        tracker.onPlayedThrough = { through++ }
        tracker.playingChanged(true, 0.0, 0.0)
        tracker.play(0.0, 5.0)
        // Bars 0 and 1 were heard whole; bar 2 only in part.
        assertEquals(setOf(0, 1), tracker.takeChanges().playedBars)
        // A jump into the middle of bar 4 doesn't earn it.
        tracker.play(9.0, 9.95)
        tracker.play(10.0, 12.0)
        // Bar 5 was entered from bar 4 without a break, so it counts.
        assertEquals(setOf(5), tracker.takeChanges().playedBars)
        assertEquals(0, through)

        val clean = tracker()
        clean.onPlayedThrough = { through++ }
        clean.playingChanged(true, 0.0, 0.0)
        clean.play(0.0, 15.8)
        assertEquals(1, through)
        // Bar 7 was marked before, so it isn't reported again.
        assertEquals((0..6).toSet(), clean.takeChanges().playedBars)
    }

    @Test
    fun `a loop restarted three times on the free plan is offered as tricky, once`() {
        val tracker = tracker()
        val offered = mutableListOf<IntRange>()
        tracker.onSuggestTricky = { offered += it }
        tracker.loopChanged(4.0..8.0)
        repeat(2) { tracker.loopRestarted(0.75f) }
        assertEquals(emptyList<IntRange>(), offered)
        repeat(2) { tracker.loopRestarted(0.75f) }
        assertEquals(listOf(2..3), offered)
        // A count-in needs a tempo: none without beats, four beats of 0.5 s with them.
        assertNull(tracker.countIn(4.0, biz.evvifen.riffalong.core.TabTimeMap()))
        tracker.beats = List(32) { it * 0.5 }
        assertEquals(4 to 0.5, tracker.countIn(4.0, biz.evvifen.riffalong.core.TabTimeMap()))
    }
}
