package biz.evvifen.riffalong.desktop

/** Releases the pointer at [end]; [end] packs x in the high 32 bits and y in the low 32. */
internal class DragBarsEnd(private val view: ScoreView, private val end: Long) {

    fun run() {
        // Only the click count is named, so the pressed flag passed on press and move takes its
        // default here.
        view.mouse(
            "mouseReleased",
            Float.fromBits((end shr 32).toInt()).toDouble(),
            Float.fromBits((end and 0xFFFFFFFFL).toInt()).toDouble(),
            clicks = 1
        )
    }
}
