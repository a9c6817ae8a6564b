/*
 * Scripts a tutorial segment that starts from the first bar beginning after 30 seconds, slows
 * playback through the speed menu and bracket keys, tries pitch shifts, then opens and closes the
 * tuner. Each narrated line is followed by clicks, keys or pauses, and then an awaitLine call.
 */
package biz.evvifen.riffalong.desktop

internal suspend fun TutorialRun.speedPitchAndTunerTour() {
    // first throws NoSuchElementException if no bar starts after 30.0.
    val bar = c.practice.bars.first { it.start > 30.0 }
    state.seek(barStart(bar.bar))
    line("Too fast? Click the speed and pick something slower. The pitch stays where it is.")
    state.playPause()
    click("speed")
    hold(500)
    click("menu.75%")
    hold(2200)
    awaitLine()
    line("The square brackets change it five percent at a time.")
    // Two presses of [ and one of ] leave the speed one step below 75%.
    key("[", "[")
    key("[", "[")
    key("]", "]")
    awaitLine()
    // Second toggle, pairing with the playPause before the speed menu.
    state.playPause()

    // Pitch: hover +2, pick +1 semitone, then go back to the original pitch.
    line("Pitch moves the song up or down without changing its speed. If a tab is tuned down, this menu offers the shift that lets you play it in standard tuning.")
    click("pitch")
    hold(700)
    moveTo("menu.+2 semitones")
    hold(800)
    click("menu.+1 semitone")
    hold(1200)
    awaitLine()
    click("pitch")
    hold(300)
    click("menu.Original pitch")

    // The tuner, opened from the pitch menu and closed again at the end.
    line("The tuner is at the foot of the same menu. It listens to your guitar, and tunes you to whatever the song needs right now.")
    click("pitch")
    hold(400)
    click("menu.Tuner…")
    hold(1800)
    awaitLine()
    line("Play a string and it finds the nearest one. Click a string to lock onto it and hear its note.")
    moveTo("tuner.string.1")
    awaitLine()
    hold(500)
    // Closes the tuner by clearing the flag directly rather than through a click.
    c.showingTuner = false
    hold(300)
}
