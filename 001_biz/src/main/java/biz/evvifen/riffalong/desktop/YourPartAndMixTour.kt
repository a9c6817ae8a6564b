/*
 * Scripts a guided tutorial: it seeks to the first practice bar starting after 30 seconds and
 * starts playback, then drives clicks, right-clicks, pointer moves and key presses on named
 * targets while narration lines show. The awaitLine calls make each segment wait before the next
 * one begins, so the call order is the tour's order.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

/* Tutorial: taking your part out, the mix panel and its keyboard shortcuts. */
internal suspend fun TutorialRun.yourPartAndMixTour() {
    line(
        "Riffalong splits every song into parts. This button takes your part out, " +
            "so that part is yours to play.",
    )
    // The first call throws if no bar starts after 30.0.
    val found = c.practice.bars.first { it.start > 30.0 }
    state.seek(barStart(found.bar)); state.playPause()
    hold(1_500)
    click("mute")
    hold(2_500)
    awaitLine()
    line("Right-click it to say what you play, or to turn on Listen, then play: " +
        "loops take turns between hearing the part and playing it.")
    rightClick("mute")
    hold(600); moveTo("switch.Listen, then play")
    awaitLine()
    moveTo("menu.Bass")
    hold(600)
    // A primary click at (30, 30), sent straight to the scene.
    scene.sendPointerEvent(PointerEventType.Press, Offset(30f, 30f), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, Offset(30f, 30f), button = PointerButton.Primary)
    hold(300); click("mute")
    line("The icon at the far right opens the whole mix.")
    click("mix")
    awaitLine()
    line("Every part has a speaker to mute it, a slider for its level, and Solo to hear only that part.")
    click("mute.drums")
    hold(1_400); click("mute.drums")
    // If at finds no Solo target, this whole step is skipped.
    at("word.Solo")?.let { moveTo(it.center.x, it.center.y); press(); hold(1_800); press() }
    awaitLine()
    line("Up here you can swap the stems for the original recording.")
    click("seg.Original")
    hold(1_600)
    click("seg.Stems")
    awaitLine()
    line("With the keyboard: M mutes your part, one to six mute a part, and X opens or closes the mix.")
    // M and 2 are each pressed twice, so any toggle they make is undone.
    key("M", "m"); key("2", "2"); key("2", "2"); key("M", "m")
    key("X", "x")
    // Pairs with the playPause call at the start of the tour.
    state.playPause()
}
