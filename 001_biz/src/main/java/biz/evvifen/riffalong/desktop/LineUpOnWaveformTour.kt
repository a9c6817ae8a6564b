package biz.evvifen.riffalong.desktop

/**
 * Throws if no bar starts later than 30 seconds, so the practice track must run past that point.
 */
internal suspend fun TutorialRun.lineUpOnWaveformTour() {
    // Start just before the first bar that lies more than 30 seconds in.
    val bar = c.practice.bars.first { it.start > 30.0 }.bar
    // The two-second lead-in matches the offset used for origin below, so the target bar lands
    // inside the strip.
    state.seek(barStart(bar) - 2.0)
    hold(300)
    line("For finer work, press W, or right-click Sync, and the controls give way to the recording with the tab's bars drawn over it. The tab stays in view, so you can see the result.")
    key("W", "w")
    hold(1500)
    awaitLine()

    // The W key must have opened the strip by now, or the !! throws.
    val strip = at("sync.timeline")!!
    // Maps a time in the recording to an x position on the strip.
    val origin = (c.player.currentTime - 2.0).coerceAtLeast(0.0)
    val pxPerSecond = 160f
    // If currentTime is 35, origin is 33, and a time of 34 s maps to strip.left + 160.
    val xOf = { t: Double -> strip.left + ((t - origin) * pxPerSecond).toFloat() }

    line("Each bar has a number along the top. Drag a bar's number onto the beat where that bar really starts. It snaps to the note, and the bars after it follow.")
    val element = c.practice.bars.first { it.bar == bar }
    val here = audio(element.start)
    // Drag the bar's number a little to the right along the ruler.
    val numberX = xOf(here) + 10.666667f
    val numberY = strip.top + 18.666668f
    // At 160 px per second, 85.333336 px moves the number about 0.53 s later.
    val dropX = xOf(here) + 10.666667f + 85.333336f
    val dropY = strip.top + 18.666668f
    drag(numberX, numberY, dropX, dropY, 1400)
    hold(800)
    awaitLine()

    line("The bar is pinned now, and gold. The arrows step it to the next note, or use the left and right keys.")
    moveTo("sync.later")
    press()                                                             // steps this bar to the next note
    hold(500)
    key("←", "ArrowLeft")
    awaitLine()

    line("Click the waveform to play from there. Drag it, or use the wheel, to scroll.")
    moveTo(strip.left + 400f, strip.top + 146.66667f)
    press()
    state.playPause()
    hold(2500)
    state.playPause()
    drag(strip.left + 933.3334f, strip.top + 146.66667f,                // a plain drag pans
        strip.left + 666.6667f, strip.top + 146.66667f)
    awaitLine()

    line("Hold Command and use the wheel to zoom, or use the plus and minus buttons. If a whole-song waveform is hard to read, pick just the drums or the bass here.")
    val wheelX = strip.left + 666.6667f
    val wheelY = strip.top + 146.66667f
    wheel(wheelX, wheelY, -10f, true)                                   // wheel with Command held zooms
    hold(600)
    click("sync.source")
    hold(500)
    val drums = at("menu.Drums")
    // If the Drums item is absent, the pick is skipped and the step carries on.
    if (drums != null) { moveTo(drums.center.x, drums.center.y); press() }
    hold(1800)
    awaitLine()

    line("Undo goes back a step at a time. Done, or Escape, brings the controls back.")
    moveTo("sync.undo"); press()
    hold(600)
    click("sync.done")
    hold(1500)
}
