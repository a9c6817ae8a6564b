package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.library.AppleDate
import biz.evvifen.riffalong.library.Song
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A tricky section: a span of bars marked as difficult.
 *
 * Bounds are inclusive bar indices.
 *
 * A section stays open until [resolvedAt] is set.
 */
@Serializable
data class TrickySection(
    val id: String = Song.newId(),

    /** First and last bar, inclusive. */
    val firstBar: Int,
    val lastBar: Int,

    /** What to call it. Optional; without it the title is just the bar range. */
    val name: String? = null,

    @Serializable(with = AppleDate::class)
    val markedAt: Instant = Instant.now(),

    /** Set when the section was resolved; null while still open. */
    @Serializable(with = AppleDate::class)
    val resolvedAt: Instant? = null,

    val loops: Int = 0,

    val bestRate: Float? = null
) {
    /**
     * Empty when lastBar is below firstBar.
     */
    val bars: IntRange get() = firstBar..lastBar

    val isOpen: Boolean get() = resolvedAt == null

    /** Bar label, e.g. "Bar 9" or "Bars 9–12". A name leads when present. */
    val title: String
        get() {
            // Indices are zero-based but shown one-based, so firstBar 8 and lastBar 11 read "bars
            // 9–12". The range starts lowercase because it may follow a name.
            val range = if (firstBar == lastBar) "bar ${firstBar + 1}" else "bars ${firstBar + 1}–${lastBar + 1}"
            // Capitalised only when it stands alone: "Verse · bars 9–12" versus "Bars 9–12".
            return name?.let { "$it · $range" }
                ?: range.replaceFirstChar { it.uppercase() }
        }
}
