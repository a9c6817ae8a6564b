/*
 * Runs the scripted clicks demo: it opens the clicks panel, plays a few seconds with the
 * metronome, then does the same with count in. Each narration line is paired with an awaitLine
 * call before the next line starts.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

// The clicks tour.
internal suspend fun TutorialRun.clicksTour() {
    // Start from the first bar that begins after 30.0.
    val bar = c.practice.bars.first { it.start > 30.0 }
    // This call begins playback on a bar boundary. The first call above throws if no bar starts
    // after 30.0.
    state.seek(barStart(bar.bar))
    line("Clicks has the metronome and the count in.")
    click("clicks"); hold(600); moveTo("switch.Metronome"); awaitLine()
    line("The metronome clicks on every beat of the tab, placed in the recording so it follows the band.")
    press(); scene.sendPointerEvent(PointerEventType.Press, Offset(30f, 30f), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, Offset(30f, 30f), button = PointerButton.Primary)
    state.playPause(); hold(3500); awaitLine(); state.playPause()
    key("K", "k")
    line("Count in gives you a bar of clicks before the song starts, and before each loop comes round. The tab flashes with it.")
    // The C key is sent once before and once after playback, bracketing five seconds of play.
    key("C", "c"); state.playPause(); hold(5000); awaitLine(); state.playPause(); key("C", "c")
}
