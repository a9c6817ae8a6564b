package biz.evvifen.riffalong.desktop

/** Playing and moving around: the song list, playback, moving through the tab with the keys and
 *  the scrubber, then the shortcuts screen, which it closes again at the end. */
internal suspend fun TutorialRun.playingAndMovingAroundTour() {

    // -- the song list
    line("Your songs are on the left. The song you pick fills the rest of the window.")
    moveTo("song.Swing Low"); awaitLine()

    // -- playback
    line("Press Space, or the play button, and the cursor follows the band.")
    click("play")
    hold(3200)

    // -- clicking the tab moves playback
    line("Click anywhere in the tab, and the song jumps there. Playing or not.")
    // first() throws if no bar starts after 8.0, so the song picked above must run past that; the
    // second jump lands back near the start.
    clickBar(c.practice.bars.first { it.start > 8.0 }.bar)
    hold(1800)
    clickBar(c.practice.bars.first { it.start > 2.0 }.bar)
    hold(1500)

    // -- moving a beat at a time, shown with the keys pressed
    click("play")
    line("The arrow keys move one beat at a time. With the Alt key, you hear each beat as you land on it.")
    key("→", "ArrowRight")
    key("→", "ArrowRight")
    key("⌥ →", "ArrowRight", false, false, true)
    key("⌥ →", "ArrowRight", false, false, true)

    // -- and a bar
    line("Command and an arrow moves a whole bar.")
    key("$MOD →", "ArrowRight", true)
    key("$MOD →", "ArrowRight", true)
    key("$MOD ←", "ArrowLeft", true)
    awaitLine()

    // -- the scrubber
    line("The line under the tab is the whole song. Click or drag it to go anywhere.")
    // The scrubber must be on screen at this point, or this throws.
    val lane = at("scrubber")!!
    // 35% across the lane: a lane from 100 to 500 gives x = 240.
    val sa = lane.left + (lane.right - lane.left) * 0.35f
    moveTo(sa, lane.center.y); press()
    hold(800)
    val sb = lane.left + (lane.right - lane.left) * 0.62f
    moveTo(sb, lane.center.y); press()
    awaitLine()

    // -- playing from the start, then the shortcuts screen
    line("Shift and Space plays from the very start.")
    key("⇧ Space", " ", false, true)
    hold(1800)
    state.playPause()

    say("These are the same keys as Guitar Pro, wherever Riffalong has the same idea. Press the question mark to see all of them.")
    key("?", "?")
    hold(3500)
    // Closes the screen the question mark opened, so the tour ends on the song view.
    state.showShortcuts = false
}
