/*
 * Runs the scripted demo of the sections and tracks panel: it opens the panel, points at it, steps
 * tracks with the modifier and arrow keys, then presses S.
 */
package biz.evvifen.riffalong.desktop

// The sections-and-tracks tour.
internal suspend fun TutorialRun.sectionsAndTracksTour() {
    line("This icon lists the song's sections and the tab's tracks.")
    click("tool.sections"); hold(800); awaitLine()
    line("Click a track to see that part in the tab. The first time you open a song, it picks the part you play.")
    // If at finds no panel, the pointer move is skipped. Otherwise the pointer goes to the panel's
    // centre, 160 above its bottom edge.
    hold(1000); at("panel")?.let { moveTo(it.center.x, it.bottom - 160f) }; awaitLine()
    line("Command and the up or down arrow moves between tracks too. S opens and closes this panel.")
    key("$MOD ↓", "ArrowDown", true); hold(1800)
    key("$MOD ↑", "ArrowUp", true)
    hold(1000); key("S", "s")
}
