package biz.evvifen.riffalong.desktop

/** Tricky spots and practice: marking tricky bars, the Practice panel and the Got it / I've got this song buttons. */
internal suspend fun TutorialRun.trickySpotsAndPracticeTour() {
    // first has no default, so this throws if no bar starts after 16.0; the drag then runs from
    // that bar to bar + 2.
    val bar = c.practice.bars.first { it.start > 16.0 }.bar
    line("When a few bars keep tripping you up, select them and click Tricky, or press T.")
    dragBars(bar, bar + 2)
    hold(600)
    click("word.Tricky")
    awaitLine()
    line("They're marked in red in the tab and along the scrubber.")
    c.clearLoop()
    hold(1200)
    moveTo("scrubber")
    awaitLine()
    line("The target icon opens Practice: how much of the song you've played, and your tricky spots.")
    click("tool.practice")
    hold(800)
    awaitLine()
    line("Click one to loop it. When you can play it, Got it moves it off the list.")
    val gotIt = at("word.Got it")
    // If Got it isn't on screen, the loop demo is skipped, but the hold and the next line still
    // run.
    if (gotIt != null) {
        // Press 160 px left of Got it, let it play, then press Got it itself:
        moveTo(gotIt.left - 160f, gotIt.center.y)
        press()
        hold(2200)
        c.player.pause()
        moveTo(gotIt.center.x, gotIt.center.y)
        hold(500)
        press()
    }
    hold(1200)
    awaitLine()
    line("If the whole song has come together, I've got this song says so.")
    moveTo("word.I've got this song")
    hold(800)
    awaitLine()
    hold(400)
}
