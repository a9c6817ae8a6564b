package biz.evvifen.riffalong.desktop

/** Drags the pointer to [q]; [q] packs x in the high 32 bits and y in the low 32. */
internal class DragBarsMove(private val view: ScoreView, private val q: Long) {

    fun run() {
        // Each half is decoded with Float.fromBits, then widened to Double for the view.
        view.mouse(
            "mouseMoved",
            Float.fromBits((q shr 32).toInt()).toDouble(),
            Float.fromBits((q and 0xFFFFFFFFL).toInt()).toDouble(),
            true
        )
    }
}
