/*
 * Scripts one tutorial segment as a suspend extension on TutorialRun. Each step shows a narration
 * line, then moves or clicks the pointer over named targets or sets shared state fields, and waits
 * in awaitLine before the next step starts.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun TutorialRun.songsAndTabsTour() {
    line("The plus button finds a song in your music, and there's a video of its own for that. Or drop an audio file anywhere in the window. Riffalong splits it into parts right on your computer. It plays the original while it does.")
    moveTo("tip.Add a song")
    hold(1500)
    awaitLine()

    line("Right-click a song to fix its title or artist, or to delete it.")
    // The info editor is opened by setting state directly, not by a real right-click, and is
    // cleared again before awaitLine.
    state.editingInfo = c.song
    moveTo("song.Swing Low")
    hold(2800)
    state.editingInfo = null
    awaitLine()

    line("At the top, group your songs by artist, album or genre. Sort them, or search.")
    click("seg.Artists")
    hold(800)
    click("seg.Songs")
    click("tip.Sort")
    hold(1200)
    // Click outside the sort menu to close it
    scene.sendPointerEvent(PointerEventType.Press, Offset(1000f, 300f), button = PointerButton.Primary)
    // The release at the same point completes the click; without it the scene would treat the
    // button as still held.
    scene.sendPointerEvent(PointerEventType.Release, Offset(1000f, 300f), button = PointerButton.Primary)
    awaitLine()

    line("A song needs a tab to follow. Add a tab, or Change tab, is in the More menu.")
    click("tool.more")
    hold(600)
    moveTo("menu.Change tab…")
    press()
    hold(1200)
    awaitLine()

    line("Find online opens the tab site in its own window, and you click its Download button. The tab goes straight onto the song. You can also choose a Guitar Pro file you already have.")
    // If no Close target is found, the pointer falls back to the fixed point 900, 400.
    val x = at("primary.Close")?.center?.x ?: 900f
    val y = at("primary.Close")?.center?.y ?: 400f
    moveTo(x, y, 400)
    hold(2200)
    awaitLine()
    // changingTab is reset only after the narration ends, and the short hold follows before the
    // tour returns.
    state.changingTab = false
    hold(300)
}
