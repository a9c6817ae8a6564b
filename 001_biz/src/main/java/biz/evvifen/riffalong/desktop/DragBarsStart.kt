package biz.evvifen.riffalong.desktop

/** Moves the pointer onto [start] and presses there; [start] packs x in the high 32 bits and y in the low 32. */
internal class DragBarsStart(private val view: ScoreView, private val start: Long) {

    fun run() {
        // The pointer moves onto start before the press. Each half of start holds raw Float bits
        // that Float.fromBits reinterprets, not integer coordinates.
        view.mouse(
            "mouseMoved",
            Float.fromBits((start shr 32).toInt()).toDouble(),
            Float.fromBits((start and 0xFFFFFFFFL).toInt()).toDouble()
        )
        view.mouse(
            "mousePressed",
            Float.fromBits((start shr 32).toInt()).toDouble(),
            Float.fromBits((start and 0xFFFFFFFFL).toInt()).toDouble(),
            true,
            1
        )
    }
}
