package biz.evvifen.riffalong.desktop

/** Drags the pointer to [point]; [point] packs x in the high 32 bits and y in the low 32. */
internal class DragBarsMove(private val view: ScoreView, private val point: Long) {

    fun run() {
        // Each half is decoded with Float.fromBits, then widened to Double for the view.
        view.mouse(
            "mouseMoved",
            Float.fromBits((point shr 32).toInt()).toDouble(),
            Float.fromBits((point and 0xFFFFFFFFL).toInt()).toDouble(),
            true
        )
    }
}
