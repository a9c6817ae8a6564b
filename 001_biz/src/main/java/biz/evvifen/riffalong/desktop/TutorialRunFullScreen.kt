/*
 * Plays a scripted tutorial segment on full screen and its size and layout controls. Each step
 * shows a line, simulates keys or clicks with pauses between them, then calls awaitLine before the
 * next step.
 */
package biz.evvifen.riffalong.desktop

internal suspend fun TutorialRun.showFullScreenTutorial() {
    line("Press F for full screen: just the tab and the chords, large enough to read from where you're sitting.")
    key("F", "f"); hold(2000)
    state.playPause(); hold(2200); state.playPause()
    awaitLine()

    line("It keeps its own size. Command plus and minus change it, and Command zero goes back.")
    // The size is raised twice, then the MOD 0 press returns it to the default.
    key("$MOD +", "=", mod = true); key("$MOD +", "=", mod = true); hold(1200)
    key("$MOD 0", "0", mod = true)
    awaitLine()

    line("Escape comes back. The chevron at the left folds the controls down to one thin row, and Command B hides the library.")
    key("Esc", "Escape"); hold(900)
    // Fold and the library shortcut are each triggered twice, so each control is shown changing
    // and then restored.
    click("fold"); hold(1400)
    click("fold")
    key("$MOD B", "b", mod = true); hold(1400)
    key("$MOD B", "b", mod = true)
    awaitLine()
}
