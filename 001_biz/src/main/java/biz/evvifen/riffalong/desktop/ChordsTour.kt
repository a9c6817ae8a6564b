/*
 * Runs a scripted tour of the chord features as a suspend extension on TutorialRun. Each step
 * narrates with line, drives the UI by element key through moveTo, click and hold, and waits on
 * awaitLine before going on. The tour plays from 45 seconds, opens the chord chart, demonstrates
 * choosing and fixing a chord, returns to the tab and opens the More menu.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun TutorialRun.chordsTour() {
    line("Riffalong works out the chords of every song by itself. They run along under the tab.")
    // Playback starts at 45 seconds and is paused again after the narration, so later steps run on
    // a stopped song.
    moveTo("chordLane"); state.seek(45.0); state.playPause(); hold(3000); awaitLine(); state.playPause()
    line("This menu swaps the tab for a full chord chart.")
    click("contentMenu"); hold(500); click("menu.Chords"); hold(1500); awaitLine()
    line("Click a chord to play from there. If one's wrong, right-click it and pick the right one. You'll hear each choice before you save it.")
    // The click and right-click demo only runs when the chord grid is on screen.
    at("chordGrid")?.let { g ->
        moveTo(g.left + (g.right - g.left) * 0.42f, g.top + 160.0f)
        press(); hold(1200)
        rightClick("chordGrid"); hold(2600)
        // Resets fixingChord, which the right-click above may have set, before the tour goes on.
        c.chords.fixingChord = null
        hold(400)
    }
    awaitLine()
    click("contentMenu"); hold(400); click("menu.Tab"); hold(2500)
    // Log the viewport size and how many svg/canvas elements the tab shows.
    val diag = c.tab.view.evaluate("innerWidth + 'x' + innerHeight + ' svg ' + document.querySelectorAll('#alphaTab svg, #alphaTab canvas').length")
    println("TUTORIAL back on the tab: $diag")
    line("Under More, you can choose simple or full chord names, and hide the lane under the tab.")
    click("tool.more"); hold(1000); moveTo("menu.Full: Cmaj7, Am9, G/B"); hold(800); awaitLine()
    // These events go straight to the scene at a fixed point (30, 30) rather than to a named
    // element through click.
    scene.sendPointerEvent(PointerEventType.Press, Offset(30f, 30f), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, Offset(30f, 30f), button = PointerButton.Primary)
    hold(300)
}
