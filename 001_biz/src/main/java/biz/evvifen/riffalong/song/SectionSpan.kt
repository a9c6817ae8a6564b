package biz.evvifen.riffalong.song

import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.tabs.PlayedBar
import biz.evvifen.riffalong.tabs.TabSection

/**
 * A song section resolved to audio time: from the start of its first bar to the end of its last.
 */
data class SectionSpan(
    val id: Int,
    val name: String,
    val bars: IntRange,
    val start: Double,
    val end: Double,
) {
    companion object {
        /**
         * Groups [bars], in play order, into spans under the latest marker at or before each bar.
         * A span ends when the marker changes or playback jumps back; bars before the first
         * marker belong to no span and end the one that is open.
         */
        fun spans(bars: List<PlayedBar>, sections: List<TabSection>, map: TabTimeMap): List<SectionSpan> {
            // With no markers, no bar can fall under one, so there are no spans.
            if (sections.isEmpty()) return emptyList()
            // Sorting lets indexOfLast find the latest marker at or before a bar.
            val markers = sections.sortedBy(TabSection::bar)
            val out = ArrayList<SectionSpan>()

            // The span being grown: its marker index, its first bar and the latest bar seen.
            var open: Triple<Int, PlayedBar, PlayedBar>? = null

            fun close() {
                val current = open ?: return
                // Ids run 0, 1, 2… in the order spans close.
                out += SectionSpan(
                    id = out.size,
                    name = markers[current.first].name,
                    bars = minOf(current.second.bar, current.third.bar)..maxOf(current.second.bar, current.third.bar),
                    start = map.audioTime(current.second.start),
                    end = map.audioTime(current.third.end),
                )
            }

            // Markers at bars 1 and 5 with bars played 1, 2, 5, 6, 5 give spans 1..2, 5..6 and
            // 5..5.
            for (bar in bars) {
                // -1 when the bar comes before every marker.
                val marker = markers.indexOfLast { it.bar <= bar.bar }
                if (marker < 0) {
                    // No marker at or before this bar: end any span still open.
                    close()
                    open = null
                } else when (val current = open) {
                    null -> {
                        close()
                        open = Triple(marker, bar, bar)
                    }
                    // Same marker and not jumping back: extend to this bar.
                    else -> if (current.first == marker && bar.bar >= current.third.bar) {
                        open = Triple(marker, current.second, bar)
                    } else {
                        // A jump back starts a new span even under the same marker.
                        close()
                        open = Triple(marker, bar, bar)
                    }
                }
            }
            // Emits the span still open after the last bar.
            close()
            return out
        }
    }
}
