package biz.evvifen.riffalong.tabs

/** A selection of one or more contiguous bars. */
data class BarSelection(val bars: IntRange) {
    /**
     * Bars are zero-based but shown one-based, e.g. 0..2 gives "Bars 1–3".
     */
    val title: String
        get() = if (bars.first == bars.last) "Bar ${bars.first + 1}"
                else "Bars ${bars.first + 1}–${bars.last + 1}"
}
