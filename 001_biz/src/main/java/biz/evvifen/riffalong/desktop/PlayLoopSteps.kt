/*
 * Scripts the tutorial's loop steps: each one shows a caption, acts it out on the tab, then waits
 * for the caption before going on.
 */
package biz.evvifen.riffalong.desktop

/** Loop play: double-click a bar, drag a range, the Loop pill, L on the playing bar. */
internal suspend fun TutorialRun.playLoopSteps() {
    // Takes the first bar that starts after 8.0; first throws if there is none.
    val first = c.practice.bars.first { it.start > 8.0 }.bar
    line("Double-click a bar in the tab to select it. Selected bars loop.")
    clickBar(first, 2)
    state.playPause()
    hold(2500)
    awaitLine()
    state.playPause()
    // Clears that loop so the drag below sets a fresh range.
    c.clearLoop()

    line("Or drag across bars to take in several.")
    dragBars(first, first + 3)
    hold(800)
    awaitLine()

    line("The Loop pill says what's looping. Click it, or press Escape, and it stops.")
    moveTo("loop")
    hold(1200)
    press()
    awaitLine()

    line("L or F9 loops whichever bar is playing, without touching the mouse.")
    state.seek(barStart(first))
    key("L", "l")
    hold(2200)
    key("Esc", "Escape")
    state.playPause()
    hold(400)
}
