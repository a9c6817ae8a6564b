package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.youtube.YouTubeLink
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A check that only makes sense against a real window in a real session.
 *
 * It opens the app as a person would, screenshots each surface they would
 * hit into [folder], and prints what it saw, one "WINDOW" line at a time.
 */
@Composable
fun WindowCheck(state: DesktopState, folder: File) {
    LaunchedEffect(Unit) {
        folder.mkdirs()
        // Wait for a song that has actually loaded, not merely been opened.
        while (state.controller?.let { it.tab.tracks.isEmpty() || it.practice.bars.isEmpty() } != false) delay(100)
        // The loop above only exits once the controller is non-null and the song has both tracks
        // and bars, so this cannot be null at that point.
        val controller = state.controller!!
        delay(1500)
        suspend fun shot(name: String) {
            val window = state.window!!
            window.toFront()
            // Bringing the app to the front may be refused; the capture goes ahead anyway.
            runCatching { Desktop.getDesktop().requestForeground(true) }
            delay(1200)        // let the layout and the animation land
            val b = window.bounds
            // screencapture blocks until it is written, so it runs off the composition's thread.
            withContext(Dispatchers.IO) {
                ProcessBuilder(
                    AudioDecoder.tool("screencapture"), "-x",
                    "-R${b.x},${b.y},${b.width},${b.height}", File(folder, "$name.png").path,
                ).start().waitFor()
            }
            println("WINDOW $name")
        }

        shot("plain")
        addSongOnScreen(state, folder)

        controller.showingSpeeds = true
        shot("speed-menu")
        controller.showingSpeeds = false
        // Gives the closed overlay time to leave before the next one opens.
        delay(300)

        controller.showingTrainer = true
        shot("trainer")
        controller.showingTrainer = false
        delay(300)

        state.changingTab = true
        shot("tab-sources")
        state.changingTab = false
        delay(300)

        state.editingInfo = controller.song
        shot("edit-info")
        state.editingInfo = null
        delay(300)

        state.askingInstrument = true
        shot("question")
        state.askingInstrument = false
        delay(300)

        state.showShortcuts = true
        shot("shortcuts")
        state.showShortcuts = false
        delay(300)

        Prefs.tutorialStep = 0
        shot("tour")
        Prefs.tutorialStep = 1000
        delay(300)

        // The picker only opens on a chord of the chart, so one is set to be fixed here.
        val chords = controller.chords
        // If there is no analysis or no chart, the rest of the check and the halt are skipped.
        val analysis = state.app.analyzer.analyses.value[controller.song.id] ?: run { println("WINDOW no chart"); return@LaunchedEffect }
        val chart = controller.chords.chart(analysis, null)
        if (chart == null) { println("WINDOW no chart"); return@LaunchedEffect }
        chords.fixChord(0, chart)
        shot("chord-picker")
        controller.chords.fixingChord = null
        delay(300)

        controller.showingSyncEditor = true
        // The sync editor gets extra time on top of the delay inside shot.
        delay(1500)
        shot("sync-editor")
        controller.showingSyncEditor = false
        delay(300)

        // Hold the feature gate shut so the paywall can be shown.
        biz.evvifen.riffalong.pro.ProStore.holdForTests(false)
        biz.evvifen.riffalong.pro.ProStore.paywall.value = biz.evvifen.riffalong.pro.ProReason.Speed
        shot("paywall")
        biz.evvifen.riffalong.pro.ProStore.paywall.value = null
        delay(300)

        state.showAccount = true
        shot("account")
        state.showAccount = false
        delay(300)
        state.signingIn = true
        shot("sign-in")
        state.signingIn = false
        delay(300)
        state.tabNeedingSong = File("From Outside.gp")
        shot("which-song")
        state.tabNeedingSong = null
        delay(300)

        // Reopens the feature gate before the video check.
        biz.evvifen.riffalong.pro.ProStore.holdForTests(true)
        videoOnScreen(state, folder, ::shot)

        println("WINDOW CHECK DONE")
        // Ends the process at once, without waiting for the window to close.
        Runtime.getRuntime().halt(0)
    }
}

/**
 * Opens a public test video, plays it, screenshots it and counts the colours
 * in the player's area to tell a picture from an empty box.
 */
private suspend fun videoOnScreen(state: DesktopState, folder: File, shot: suspend (String) -> Unit) {
    val library = state.app.library
    val song = library.addVideo(YouTubeLink("aqz-KE-bpKQ"), YouTubeLink.Details("Big Buck Bunny", "Blender Foundation"))
    state.open(song.id)
    var waited = 0
    // Waits at most 100 × 100 ms, about 10 s, and goes on even if the song never became current.
    while (state.controller?.song?.id != song.id && waited++ < 100) delay(100)
    val c = state.controller
    waited = 0
    // Waits up to about 30 s for playback rates or an error; a null controller skips the wait.
    while (c != null && c.video.rates.isEmpty() && c.video.errorMessage == null && waited++ < 300) delay(100)
    println("WINDOW video loaded rates=${c?.video?.rates} error=${c?.video?.errorMessage}")

    c?.video?.seek(60.0)
    c?.video?.play()
    delay(5000)
    println("WINDOW video playing=${c?.video?.isPlaying} at=${c?.video?.currentTime}")
    shot("video")
    // A missing or unreadable capture skips the colour count instead of failing the check.
    val image = runCatching { javax.imageio.ImageIO.read(File(folder, "video.png")) }.getOrNull()
    if (image != null) {
        // Converts window points to image pixels; for example, a 2880-pixel-wide capture of a
        // 1440-point window gives a scale of 2.0.
        val scale = image.width.toDouble() / state.window!!.width
        // the player is pinned to the right edge, under the header; only that area is sampled.
        val x0 = ((state.window!!.width - VIDEO_WIDTH.value + 40) * scale).toInt()
        val y0 = (120 * scale).toInt()
        val colours = HashSet<Int>()
        // Every ninth pixel is sampled, from y0 down to 300 window points or the image bottom,
        // stopping 40 pixels short of the right edge.
        for (y in y0 until minOf((300 * scale).toInt(), image.height) step 9) for (x in x0 until image.width - 40 step 9) {
            // The mask drops alpha and the low four bits of each channel, so shades that differ
            // only slightly count as one colour.
            colours += image.getRGB(x, y) and 0x00F0F0F0
        }
        println("WINDOW video colours in the player: ${colours.size} (a picture has many, an empty box one)")
    }
    c?.video?.pause()
    delay(300)
    // Removes the test video so it does not stay in the library.
    library.delete(song)
    delay(300)
}

/**
 * Opens the add-song sheet, types a search the way a keyboard does,
 * screenshots the main window and then clicks the first result.
 */
private suspend fun addSongOnScreen(state: DesktopState, folder: File) {
    val window = state.window!!
    window.toFront()
    runCatching { Desktop.getDesktop().requestForeground(true) }
    delay(1200)
    state.addSong()
    // The sheet is a separate window; the keystrokes go to whatever has the keyboard focus.
    delay(1200)
    val focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val popup = focus.focusedWindow
    println("WINDOW sheet has the keyboard: window=${popup?.javaClass?.simpleName} notMain=${popup !== window} owner=${focus.focusOwner?.javaClass?.simpleName}")
    val queue = java.awt.Toolkit.getDefaultToolkit().systemEventQueue
    val target = focus.focusOwner ?: popup ?: window
    "swing".forEach { ch ->
        val code = java.awt.event.KeyEvent.getExtendedKeyCodeForChar(ch.code)
        val now = System.currentTimeMillis()
        queue.postEvent(java.awt.event.KeyEvent(target, java.awt.event.KeyEvent.KEY_PRESSED, now, 0, code, ch))
        // AWT rejects a KEY_TYPED event whose key code is not VK_UNDEFINED; the character alone
        // carries the key.
        queue.postEvent(java.awt.event.KeyEvent(target, java.awt.event.KeyEvent.KEY_TYPED, now, 0, java.awt.event.KeyEvent.VK_UNDEFINED, ch))
        queue.postEvent(java.awt.event.KeyEvent(target, java.awt.event.KeyEvent.KEY_RELEASED, now, 0, code, ch))
        delay(40)                                        // a keyboard, not a paste
    }
    delay(1500)
    val query = state.addingSong?.query
    val finder = state.addingSong?.finder
    println("WINDOW typed: '$query' results=${finder?.sections?.value?.sumOf { it.songs.size }}")
    // Capture the main window's area, not the frontmost window.
    val b = window.bounds
    withContext(Dispatchers.IO) {
        ProcessBuilder(AudioDecoder.tool("screencapture"), "-x", "-R${b.x},${b.y},${b.width},${b.height}", File(folder, "add-song.png").path)
            .start().waitFor()
    }

    // Click the first result inside the sheet's own window.
    // The click is only tried when the focused window is a separate sheet, not the main window.
    if (popup != null && popup !== window) {
        val x = popup.width / 2; val y = 147            // the first result row
        val at = javax.swing.SwingUtilities.getDeepestComponentAt(popup, x, y)
        println("WINDOW clicking in ${at?.javaClass?.simpleName} sheet=${popup.width}x${popup.height}")
        if (at != null) {
            // Mouse coordinates are relative to the event's source, so the sheet point is moved
            // into the deepest component's space.
            val p = javax.swing.SwingUtilities.convertPoint(popup, x, y, at)
            val now = System.currentTimeMillis()
            queue.postEvent(java.awt.event.MouseEvent(at, java.awt.event.MouseEvent.MOUSE_MOVED, now, 0, p.x, p.y, 0, false, java.awt.event.MouseEvent.NOBUTTON))
            delay(150)
            queue.postEvent(java.awt.event.MouseEvent(at, java.awt.event.MouseEvent.MOUSE_PRESSED, now, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, java.awt.event.MouseEvent.BUTTON1))
            delay(60)
            queue.postEvent(java.awt.event.MouseEvent(at, java.awt.event.MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, 1, false, java.awt.event.MouseEvent.BUTTON1))
            delay(800)
        }
    }
    // A null addingSong means the click closed the sheet.
    println("WINDOW a click on the first result closed the sheet: ${state.addingSong == null}")
    // Closes the sheet if the click did not, so the focus check below sees the main window.
    state.addingSong?.close()
    delay(400)
    println("WINDOW main window has the keyboard again: ${java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow === window}")
}
