package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.library.Song

/** The sections of this song that are still open as tricky. */
val Song.openTrickySections: List<TrickySection>
    get() = trickySections.orEmpty().filter { it.isOpen }

/** How much of the song has been played outside its open tricky sections, 0..1; null when the
 * bar count is unknown or not positive. A [Song.learnedAt] stamp counts as fully learned. */
val Song.learnedFraction: Double?
    get() {
        val total = barCount ?: return null
        if (total <= 0) return null
        // A learned stamp wins even while tricky sections are still open.
        if (learnedAt != null) return 1.0
        val tricky = openTrickySections.flatMap { it.bars }.toSet()
        // Bars at or past the bar count are dropped, e.g. 10 bars, played 0..7, open tricky 2..3
        // gives 6/10 = 0.6.
        val heard = (playedBars.orEmpty() - tricky).count { it < total }
        return heard.toDouble() / total
    }

/** The song with [bars] marked as tricky. Open sections that overlap or touch the new one are
 * merged into it, summing their loops and keeping the best rate; the name of the section that
 * starts first is kept when it has one. */
fun Song.markingTricky(bars: IntRange, name: String?): Song {
    val sections = trickySections.orEmpty().toMutableList()
    var merged = TrickySection(firstBar = bars.first, lastBar = bars.last, name = name)
    // Adjacent sections merge too: an open 5..6 touches a new 7..9, because 6 >= 7 - 1. Closed
    // sections are never merged.
    sections.removeAll { s ->
        if (s.isOpen && s.firstBar <= merged.lastBar + 1 && s.lastBar >= merged.firstBar - 1) {
            merged = merged.copy(
                firstBar = minOf(merged.firstBar, s.firstBar),
                lastBar = maxOf(merged.lastBar, s.lastBar),
                name = if (minOf(merged.firstBar, s.firstBar) == s.firstBar) s.name ?: merged.name else merged.name,
                loops = merged.loops + s.loops,
                bestRate = maxOf(merged.bestRate ?: 0f, s.bestRate ?: 0f),
            )
            true
        } else {
            false
        }
    }
    sections.add(merged)
    // Sections are kept ordered by their first bar.
    return copy(trickySections = sections.sortedBy { it.firstBar })
}

/** The song with its practice record cleared. */
fun Song.resettingPractice(): Song = copy(
    trickySections = null,
    playedBars = null,
    barCount = null,
    learnedAt = null,
)
