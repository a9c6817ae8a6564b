/*
 * Plays a scripted sync tutorial: each step shows a caption with line, sends simulated playback or
 * pointer input, holds for set times, then calls awaitLine before the next caption.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

// ---------- SYNC ----------
internal suspend fun TutorialRun.syncLesson() {
    // Throws if no bar starts after 30.0; the bar chosen is the fallback target for the click
    // below.
    val bar = c.practice.bars.first { it.start > 30.0 }.bar
    line("Tabs often drift from a recording. Sync fixes that the way you'd tell a friend: that note, there.")
    // Starting 2.5 before the bar lets playback reach it while the sync step runs.
    state.seek(barStart(bar) - 2.5); state.playPause(); hold(2600); awaitLine()

    line("While it plays, click Sync the moment you hear a note you can find in the tab. The song stops.")
    click("sync"); hold(800); awaitLine()

    line("Then click that note in the tab. The app snaps to the note in the recording and pins it.")
    // Uses the bar under the player's current time, or the precomputed bar when that time maps to
    // none.
    val i = c.bar(c.player.currentTime) ?: bar
    clickBar(i); hold(1600); awaitLine()
    c.player.pause()

    line("It plays that moment back so you can check. If the cursor lands early or late, step it with Earlier and Later.")
    moveTo("word.Later"); hold(500); press(); hold(2200); c.player.pause(); awaitLine()
    line("Done counts the rest of the song from what you pinned. Undo takes it back.")
    moveTo("primary.Done"); hold(700); press(); hold(1000); awaitLine()

    // Open the sync button's right-click menu, then click near the scene's top-left corner.
    line("You can also pick Line up automatically from the same button's right-click menu, and Y starts a sync from the keyboard.")
    rightClick("sync"); hold(1500)
    scene.sendPointerEvent(PointerEventType.Press, Offset(30f, 30f), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, Offset(30f, 30f), button = PointerButton.Primary)
    awaitLine()
}
