package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Rect
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.practice.openTrickySections
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.PlayedBar
import biz.evvifen.riffalong.tutorial.Tutorial
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.math.abs
import kotlin.math.sin
import kotlin.text.endsWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.cef.browser.CefBrowser

/**
 * Screen point of a bar's first beat, from alphaTab's bounds lookup; null when the bar isn't found.
 */
private suspend fun barPoint(state: DesktopState, bar: Int): Pair<Double, Double>? {
    val view = state.controller!!.tab.view
    val point = view.evaluate(
        """
        (function () {
          const look = window.RiffalongAlphaTab.renderer.boundsLookup;
          const rect = document.getElementById('alphaTab').getBoundingClientRect();
          for (const system of look.staffSystems) for (const master of system.bars) {
            if (master.index !== $bar) continue;
            const beat = master.bars[0].beats[0];
            return (rect.left + beat.onNotesX) + ',' + (rect.top + master.visualBounds.y + master.visualBounds.h / 2);
          }
          return null;
        })()
        """.trimIndent(),
    ) ?: return null
    // The script's result may arrive wrapped in quotes, so strip them before splitting "x,y".
    val parts = point.trim('"').split(',')
    // Anything but two numeric parts, such as a quoted "null", yields null instead of throwing.
    return if (parts.size == 2 && parts[0].toDoubleOrNull() != null && parts[1].toDoubleOrNull() != null)
        parts[0].toDouble() to parts[1].toDouble() else null
}

/**
 * Click on a bar's notes (clicks = 2 double-clicks).
 */
suspend fun clickBar(state: DesktopState, bar: Int, clicks: Int = 1): Boolean {
    val view = state.controller!!.tab.view
    val (x, y) = barPoint(state, bar) ?: return false
    withContext(Dispatchers.IO) {
        // Move, press, then release at one point, with the same clicks count on press and release.
        view.mouse("mouseMoved", x, y)
        view.mouse("mousePressed", x, y, pressed = true, clicks = clicks)
        view.mouse("mouseReleased", x, y, clicks = clicks)
    }
    // Waits 250 ms before reporting success.
    delay(250)
    return true
}

// Runs the mouse checks: it seeks to the start, reads the visible bars, clicks one and
// checks that playback follows, then clicks a later bar during playback.
suspend fun scoreMouseChecks(
  state: DesktopState,
  name: String,
  check: Check,
) {
  val controller = state.controller!!

  // Read the visible bar indices off the live layout rather than assuming any.
  controller.player.seek(0.0)
  delay(200)
  // The script result arrives as a quoted string. A null result or non-numeric pieces give fewer
  // bars rather than an error.
  val firstBars =
    controller.tab.view
      .evaluate(
        "Array.from(window.RiffalongAlphaTab.renderer.boundsLookup.staffSystems)" +
          ".slice(0, 2).map(s => s.bars.map(b => b.index).join(',')).join(',')",
      )?.trim('"')
      ?.split(',')
      ?.mapNotNull { it.toIntOrNull() }
      .orEmpty()
      .filter { n -> controller.practice.bars.any { it.bar == n } } // keep only bars that are played
  println("INFO $name bars near the top: $firstBars, ${controller.practice.bars.size} played bars, ${controller.tab.tracks.size} tracks")

  // The second-to-last visible bar, or bar index 3 if there is none.
  val barIndex = firstBars.getOrNull(firstBars.size - 2) ?: 3
  val map = controller.tab.timeMap
  // Throws if no played bar has this index, which includes the fallback index 3.
  val expectedBar = controller.practice.bars.first { it.bar == barIndex }
  val expectedTime = map.audioTime(expectedBar.start)

  check(
    "$name: bar ${barIndex + 1} is on the page",
    clickBar(state, barIndex),
  )
  check(
    "$name: a click on a bar moves the song there",
    abs(controller.player.currentTime - expectedTime) < 0.2,
    "${controller.player.currentTime} vs $expectedTime",
  )

  controller.player.play(false)
  delay(600)
  check(
    "$name: play carries on from there",
    controller.player.currentTime in expectedTime..(expectedTime + 2.5),
    controller.player.currentTime,
  )

  // Click another bar while it's playing: it must jump there.
  val otherBar = controller.practice.bars.first { it.bar > barIndex + 2 }
  // Throws when no played bar lies more than two bars past the clicked one.
  val otherTime = map.audioTime(otherBar.start)
  clickBar(state, otherBar.bar)
  check(
    "$name: a click while playing jumps there",
    abs(controller.player.currentTime - otherTime) < 0.7,
    "${controller.player.currentTime} vs $otherTime",
  )
  controller.player.pause()
}

/** Drag across bars, confirm the selection, then confirm the pointer afterwards is inert. */
suspend fun dragSelectChecks(state: DesktopState, check: Check) {
    val c = state.controller!!
    c.clearLoop()
    c.player.pause()
    state.seek(0.0)
    c.tab.view.run(
        "document.getElementById('viewport').scrollTop = 0"
    )
    delay(800)

    // Bar indices of the first staff system fully inside the viewport
    val ids =
        c.tab.view.evaluate(
            "(function () {\n" +
                "  const top = document.getElementById('alphaTab').getBoundingClientRect().top;\n" +
                "  const on = window.RiffalongAlphaTab.renderer.boundsLookup.staffSystems.find(s => " +
                "top + s.visualBounds.y > 20 && top + s.visualBounds.y + s.visualBounds.h < innerHeight - 20);\n" +
                "  return on ? on.bars.map(b => b.index).join(',') : '';\n" +
                "})()"
        )
            ?.trim('"')
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()
    // The second and fourth bars of that system are dragged between, for example ids 4,5,6,7 give
    // 5..7. With fewer ids, bars 1 and 3 are used.
    val from = ids.getOrNull(1) ?: 1
    val to = ids.getOrNull(3) ?: 3
    val a = barPoint(state, from) ?: return check("the bars to drag are on the page", false)
    val b = barPoint(state, to) ?: return check("the bars to drag are on the page", false)

    val v = c.tab.view
    withContext(Dispatchers.IO) {
        v.mouse("mouseMoved", a.first, a.second)
        v.mouse("mousePressed", a.first, a.second, pressed = true, clicks = 1)
        // Eight held-button moves approach the target in equal steps, and the eighth lands exactly
        // on b.
        for (i in 1..8) {
            v.mouse(
                "mouseMoved",
                a.first + (b.first - a.first) * i / 8,
                a.second + (b.second - a.second) * i / 8,
                pressed = true
            )
        }
        v.mouse("mouseReleased", b.first, b.second, clicks = 1)
    }
    delay(500)

    check(
        "dragging across bars selects them",
        c.tab.selection?.bars == from..to,
        c.tab.selection?.bars
    )

    withContext(Dispatchers.IO) {
        // Button-free moves pass 10 to 60 px right of and 90 px below the drop point.
        for (i in 1..6) v.mouse("mouseMoved", b.first + 10.0 * i, b.second + 90.0)
    }
    delay(300)
    val stray =
        v.evaluate("document.querySelectorAll('.at-selection > *').length")
            ?.toDoubleOrNull() ?: 0.0
    check("moving the mouse afterwards doesn't drag a highlight about", stray == 0.0, stray)

    val track = c.shownTrackId
    // Showing another track, then the original, forces a redraw. This is skipped when only one
    // track exists.
    c.tab.tracks.firstOrNull { it.id != track }?.let {
        c.shownTrackId = it.id
        delay(1500)
        check(
            "the tab draws again after a drag, with no error",
            c.tab.errorMessage == null,
            c.tab.errorMessage
        )
        c.shownTrackId = track
        delay(1500)
    }
    c.clearLoop()
    delay(200)
}

// Switches to another song with a tab, waits for that song's tab and practice data
// to load, and then runs the score mouse checks on it.
suspend fun secondSongChecks(state: DesktopState, check: Check) {
    dragSelectChecks(state, check)
    // Kept so the wait below can tell when opening the other song has replaced the controller.
    val firstController = state.controller
    val other = state.app.library.songs.value.firstOrNull { it.tabFileName != null && it.id != state.songId }
    if (other == null) {
        check("there's a second song with a tab", false)
        return
    }
    println("INFO switching to ${other.title}")
    state.open(other.id)
    var waited = 0
    while (waited++ < 150) {                /* up to 15 s */
        // Compare by identity, because the first song's controller already has tracks and bars and
        // would end the wait at once.
        if (state.controller !== firstController &&
            !state.controller?.tab?.tracks.isNullOrEmpty() &&
            !state.controller?.practice?.bars.isNullOrEmpty()
        ) break
        delay(100)
    }
    check("a second song's tab reports in", !state.controller?.tab?.tracks.isNullOrEmpty(),
        detail = state.controller?.tab?.tracks?.size)
    check("a second song's bars are known", !state.controller?.practice?.bars.isNullOrEmpty(),
        detail = state.controller?.practice?.bars?.size)
    /* silence its audio, then run the same interaction checks on it */
    state.controller?.player?.masterGain = 0.0f
    delay(800)
    // The check above has already recorded the failure.
    if (state.controller?.practice?.bars.isNullOrEmpty()) return
    scoreMouseChecks(state, "second song", check)
}

suspend fun DesktopState.syncChecks(mouse: Mouse, check: Check) {
    val c = controller!!
    c.clearLoop()
    c.player.pause(); mouse.settle(100)
    // Applying an empty map with the current offset drops every pin without saving, so the run
    // starts from an unpinned line-up.
    c.apply(TabTimeMap(emptyList(), c.tab.timeMap.offset), undoable = false)
    mouse.settle(300)
    val before = c.tab.timeMap
    // The target is the first bar after 40 s of audio. This throws if the piece has no such bar.
    val target = c.practice.bars.first { it.start > before.tabTime(40.0) }

    // The extra 0.3 s puts the playhead inside the target bar rather than on its boundary.
    seek(before.audioTime(target.start) + 0.3)
    delay(500)
    mouse.tap("sync", check)
    check("Sync pauses and asks for the note", c.tab.syncAudioTime != null && !c.player.isPlaying.value, c.tab.syncAudioTime)

    // A pin counts only once the click on the bar has gone through and the adjustment is showing.
    check("a click on the note pins it", clickBar(this, target.bar) && run { delay(800); c.adjusting != null }, c.adjusting?.point)
    check("the pin is on that bar", c.adjusting?.point?.bar == target.bar, c.adjusting?.point?.bar)

    c.player.pause()
    c.undoAdjust()
    mouse.settle(100)
    check("Undo in the prompt takes it back", c.tab.timeMap == before && c.adjusting == null)

    key("y"); check("Y starts the same thing", c.tab.syncAudioTime != null)
    key("Escape"); check("Esc cancels it", c.tab.syncAudioTime == null)

    // The line-up editor takes the control row's place.
    seek(c.tab.timeMap.audioTime(target.start) - 1.0)
    delay(300)
    key("w")
    // This polls up to 60 times at 50 ms, so it waits about 3 s for the timeline before going on.
    var waited = 0; while (Probe.at["sync.timeline"] == null && waited++ < 60) mouse.settle(50)
    mouse.settle(1500)
    check("W opens the line-up editor in place of the controls",
        c.showingSyncEditor && Probe.at["syncEditor"] != null && Probe.at["scrubber"] == null)

    // If the timeline never appears, the check above has already failed, so the rest is skipped.
    val strip = Probe.at["sync.timeline"] ?: return
    val startAt = (c.player.currentTime - 2).coerceAtLeast(0.0)
    val perSecond = 120.0
    val labelY = strip.top + 14
    val waveY = strip.top + 100

    mouse.click(syncChecksXOf(strip, startAt, perSecond, startAt + 3.0), waveY); mouse.settle(200)
    check("a click on the waveform moves the song there",
        abs(c.player.currentTime - (startAt + 3.0)) < 0.1, c.player.currentTime)

    // A bar is moved by dragging its number along the timeline.
    val was = c.tab.timeMap.audioTime(target.start)
    // The drag is 60 px at 120 px per second, which is 0.5 s later. The check below expects that
    // shift within 0.14 s.
    mouse.drag(syncChecksXOf(strip, startAt, perSecond, was) + 8, labelY,
        syncChecksXOf(strip, startAt, perSecond, was) + 8 + 60, labelY)
    mouse.settle(1200)
    val moved = c.tab.timeMap.audioTime(target.start)
    check("dragging a bar's number moves that bar", abs(moved - was - 0.5) < 0.14, "$was to $moved")
    check("and pins it", c.tab.timeMap.manualPoints.any { abs(it.tabTime - target.start) < 0.02 }, c.tab.timeMap.manualPoints.size)
    check("the selected bar has its controls", Probe.at["sync.unpin"] != null && Probe.at["sync.earlier"] != null)

    // cascading: the bars after the moved one move with it
    val next = c.practice.bars.firstOrNull { it.start > target.start + 0.01 }
    if (next != null)
        check("the bars after it follow", abs(c.tab.timeMap.audioTime(next.start) - was - (next.start - target.start)) < 1.0, c.tab.timeMap.audioTime(next.start))

    val pinned = c.tab.timeMap.audioTime(target.start)
    mouse.tap("sync.later", check); mouse.settle(300)
    check("the later arrow moves it later", c.tab.timeMap.audioTime(target.start) > pinned, c.tab.timeMap.audioTime(target.start))
    key("ArrowLeft"); mouse.settle(300)
    check("the left key moves it back earlier", c.tab.timeMap.audioTime(target.start) < pinned + 0.6, c.tab.timeMap.audioTime(target.start))

    println("INFO pins before undo ${c.tab.timeMap.manualPoints.map { it.audioTime }}")
    mouse.tap("sync.undo", check); mouse.settle(200)
    println("INFO after one undo ${c.tab.timeMap.manualPoints.map { it.audioTime }}")
    key("z", mod = true); mouse.settle(200)
    println("INFO after two undos ${c.tab.timeMap.manualPoints.map { it.audioTime }}")
    // Three undos take back the drag, the later arrow and the left key, so the bar returns to
    // where it was.
    mouse.tap("sync.undo", check); mouse.settle(1200)
    println("INFO after three undos ${c.tab.timeMap.manualPoints.map { it.audioTime }}")
    check("Undo goes back to where it started", abs(c.tab.timeMap.audioTime(target.start) - was) < 0.02, c.tab.timeMap.audioTime(target.start))

    // panning, the wheel and Ctrl+wheel each move what a click on the waveform lands on
    val seekTo = strip.left + 400
    mouse.drag(strip.left + 500, waveY, strip.left + 380, waveY)
    // Dragging from 500 to 380 px pans the view by 120 px, which is 1 s. A click at 400 px should
    // then land about 3.33 s after the panned start.
    val pannedStart = startAt + 120 / perSecond
    mouse.click(seekTo, waveY); mouse.settle(150)
    check("dragging the waveform scrolls it", abs(c.player.currentTime - (pannedStart + 400 / perSecond)) < 0.25, "${c.player.currentTime} vs ${pannedStart + 400 / perSecond}")

    val beforeWheel = c.player.currentTime
    mouse.wheel(seekTo, waveY, 3f)
    mouse.click(seekTo, waveY); mouse.settle(150)
    check("the wheel scrolls it", c.player.currentTime > beforeWheel + 0.3, "$beforeWheel to ${c.player.currentTime}")

    // Ctrl+wheel zooms, then the zoom-out button is used once
    val beforeZoom = c.player.currentTime
    mouse.wheel(strip.left + 100, waveY, -8f, mod = true); mouse.settle(100)
    mouse.click(seekTo, waveY); mouse.settle(150)
    check("the wheel with Ctrl zooms it", abs(c.player.currentTime - beforeZoom) > 0.05, "$beforeZoom to ${c.player.currentTime}")
    mouse.tap("sync.zoomOut", check); mouse.settle(100)

    key(" "); delay(300)
    check("Space plays in the editor", c.player.isPlaying.value)
    key(" ")

    // after the three undos the pins should be back to the line-up we started with
    check("the editor leaves the sync as it found it", c.tab.timeMap.manualPoints.size == before.manualPoints.size, c.tab.timeMap.manualPoints.size)

    key("Escape"); mouse.settle(300)
    check("Esc closes the editor", !c.showingSyncEditor && Probe.at["scrubber"] != null)
    key("w"); mouse.settle(1200)
    val rect = Probe.at["sync.timeline"] ?: return
    // The editor opens afresh, two seconds before the song's position.
    mouse.click(syncChecksXOf(rect, (c.player.currentTime - 2).coerceAtLeast(0.0), perSecond, was) + 8, rect.top + 14); mouse.settle(300)
}

// Walks the mouse through the speed trainer, the tuner, the chord lane, the
// edit and instrument dialogs, the tabs, the sections and the tutorial tour.
suspend fun parityChecks(state: DesktopState, mouse: Mouse, check: Check, picture: suspend (String) -> Unit) {
    val c = state.controller!!

    // Speed trainer: open it, check it shows, take its picture, close it.
    c.openTrainer()
    mouse.settle(200)
    check("the speed trainer opens", c.showingTrainer)
    Prefs.trainerOn = true
    picture("trainer")
    Prefs.trainerOn = false
    c.showingTrainer = false
    mouse.settle(100)

    // Tuner: feed it a pure 111 Hz sine tone and check it reads that pitch.
    // Prove the engine first, then show the panel it drives.
    val engine = TunerEngine()
    // 697.43… is 2π × 111, so at 44100 samples a second this is a 111 Hz sine at amplitude 0.6;
    // four 4096-sample buffers give the engine about 0.37 s of tone.
    repeat(4) {
        val n = 4096
        engine.heard(FloatArray(n) { sin(697.4335690969341 * it / 44100).toFloat() * 0.6f })
    }
    // Passes only within 1.5 Hz of 111; a null frequency fails, since only true matches.
    check("the tuner hears a 111 Hz tone", engine.frequency?.let { abs(it - 111.0) < 1.5 } == true, engine.frequency)
    c.showingTuner = true
    mouse.settle(500)
    picture("tuner")
    c.showingTuner = false
    mouse.settle(100)

    // Keep-awake follows playback: play sets it, pause clears it.
    c.player.play(false)
    delay(400)
    // The keep-awake hold is checked only on macOS; elsewhere playback still runs but nothing is
    // asserted.
    if (isMac) check("playing holds the screen on", KeepAwake.holding)
    c.player.pause()
    delay(300)
    if (isMac) check("pausing lets it go", !KeepAwake.holding)

    // A file that can't be added is said so rather than nothing.
    val bad = File("/nowhere/not-a-song.mp3")
    state.add(bad)
    var n = 0
    // Polls every 50 ms, giving up after 40 tries (about 2 s).
    while (state.alert == null && n++ < 40) delay(50)
    check("a file that can't be added says so", state.alert != null, state.alert)
    // Cleared so later checks don't start with this alert still up.
    state.alert = null

    // The Got It box.
    c.askingGotIt = true
    mouse.settle(150)
    picture("got-it")
    c.askingGotIt = false
    mouse.settle(200)

    // Right click on a chord offers to fix its name.
    val lane = Probe.at["chordLane"]
    if (lane != null) {
        val before = c.player.currentTime
        mouse.rightClick(lane.left + 300, lane.center.y)
        mouse.settle(300)
        // The times before and after show whether the right click moved playback instead of
        // opening the chord fix.
        check("right click on a chord offers to fix it", c.chords.fixingChord != null,
            "${c.chords.fixingChord} moved ${before} to ${c.player.currentTime}")
        c.chords.fixingChord = null
        mouse.settle(100)
    } else {
        check("the chord lane is on screen", false)
    }

    // Editing a song's info and choosing its instrument, each opened on demand.
    state.editingInfo = c.song
    mouse.settle(200)
    picture("edit-info")
    state.editingInfo = null
    state.askingInstrument = true
    mouse.settle(200)
    picture("instrument")
    state.askingInstrument = false

    // The tab sources box.
    state.changingTab = true
    mouse.settle(200)
    picture("tab-sources")
    state.changingTab = false

    // The acknowledgements box.
    state.showAcknowledgements = true
    mouse.settle(200)
    picture("acknowledgements")
    state.showAcknowledgements = false
    mouse.settle(100)

    // The tour runs on Swing Low only; on any other song it's skipped.
    val tourSong = Tutorial.swingLow(state.app.library.songs.value)
    if (tourSong != null && c.song.id == tourSong.id) {
        // Step 0 restarts the tour at Play.
        Prefs.tutorialStep = 0
        mouse.settle(300)
        check("the tour starts at Play",
            c.coachStep == Tutorial.Step.Play && Probe.at["coach"] != null, c.coachStep)
        picture("tour")

        // Each step finishes when the thing it asks for is done, so check that.
        c.player.play(false)
        delay(400)
        c.player.pause()
        check("playing moves it on", c.coachStep == Tutorial.Step.MuteGuitar, c.coachStep)

        val wasMuted = c.partStem in c.player.muted.value
        // The step advances on muting, so an already muted stem is unmuted first to make the next
        // toggle a mute.
        if (wasMuted) c.toggleMute(c.partStem)
        delay(100)
        c.toggleMute(c.partStem)
        delay(300)
        check("muting moves it on", c.coachStep == Tutorial.Step.Select, c.coachStep)
        c.toggleMute(c.partStem)

        // If no bars lie between these times, nothing is selected and the next check fails.
        c.barsBetween(30.0, 34.0)?.let { c.loop(it) }
        delay(300)
        c.player.pause()
        check("selecting bars moves it on", c.coachStep == Tutorial.Step.SlowDown, c.coachStep)

        val rate = c.player.rate.value
        c.player.setRate(rate - 0.1f)
        delay(300)
        check("slowing down moves it on", c.coachStep == Tutorial.Step.Tricky, c.coachStep)
        c.player.setRate(rate)
        mouse.settle(200)

        // Mark the selected bars tricky, or take the mark back if an open
        // section already covers them.
        val bars = c.tab.selection?.bars
        if (bars != null) {
            // A section covers the selection only if both its ends lie inside it; such a section
            // is deleted instead of marking the same bars again.
            val already = c.song.openTrickySections.firstOrNull { s ->
                s.bars.first <= bars.first && bars.first <= s.bars.last &&
                    s.bars.first <= bars.last && bars.last <= s.bars.last
            }
            if (already != null) c.deleteSection(already.id) else c.markTricky(bars)
        }
        delay(300)
        check("marking tricky moves it on", c.coachStep == Tutorial.Step.Tracks, c.coachStep)

        // Open the sections panel briefly and close it again.
        state.panel = SidePanel.Sections
        delay(100)
        state.panel = null
        delay(300)
        check("looking at sections and closing them moves it on", c.coachStep == Tutorial.Step.Sync, c.coachStep)
        mouse.settle(200)
        picture("tour-last")

        c.finishTour()
        delay(100)
        check("Finish ends it", c.coachStep == null, Prefs.tutorialStep)
        c.clearLoop()
        mouse.settle(100)
    } else {
        println("INFO tour skipped: not on Swing Low")
    }
}

suspend fun tabBrowserCheck(state: DesktopState, check: Check) {
    val controller = state.controller!!
    // A song without a tab file fails the check before any server starts.
    val tabBytes = state.app.library.tabFile(controller.song)?.readBytes()
    if (tabBytes == null) {
        check("the song has a tab to offer", false)
        return
    }
    val before = controller.song.tabFileName
    // The two halves a download must cross: a page with the link, and a file behind it.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Every path but one ending in .gp gets the link page, so the page path in the URL only needs
    // a name.
    server.createContext("/") { exchange ->
        val path = exchange.requestURI.path
        val isGp = path.endsWith(".gp")
        val body = if (isGp) tabBytes
            else "<html><body><a id=d href='/song.gp' download>Download</a></body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", if (isGp) "application/octet-stream" else "text/html")
        // The attachment header makes the browser treat the .gp reply as a download rather than a
        // page.
        if (isGp) exchange.responseHeaders.add("Content-Disposition", "attachment; filename=song.gp")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    // Port 0 lets the system pick a free port, so the URL must read the bound port back.
    val page = "http://127.0.0.1:${server.address.port}/page.html"
    state.tabBrowser = page
    // Wait up to ten seconds for the browser window to register its session.
    var tries = 0
    while (TabBrowsers.sessions.isEmpty() && tries++ < 100) delay(100)
    check("Find online opens its own window", TabBrowsers.sessions.isNotEmpty())
    // Give the page time to load before clicking its link.
    delay(2000)
    // Taking the download is the browser's business, so the click comes from the page.
    val browser = TabBrowsers.sessions.keys.firstOrNull()
    if (browser != null) {
        val url = browser.url
        browser.executeJavaScript("document.getElementById('d').click()", url, 0)
    }
    // Wait up to ten seconds for the window to close itself.
    tries = 0
    while (state.tabBrowser != null && tries++ < 100) delay(100)
    check("the file it downloads becomes the song's tab, and the window closes",
        state.tabBrowser == null && controller.song.tabFileName != null &&
            controller.song.tabSourceURL == page,
        "$before to ${controller.song.tabFileName}")
    // Cleared even on failure so the window does not outlive the check.
    state.tabBrowser = null
    server.stop(0)
    delay(2500)
}

/**
 * Strip left 10, start 2.0 s, 50 per second, audio 3.0 s gives x = 60.
 */
private fun syncChecksXOf(strip: Rect, startAt: Double, perSecond: Double, audio: Double): Float =
    strip.left + ((audio - startAt) * perSecond).toFloat()

private fun DesktopState.key(k: String, mod: Boolean = false, shift: Boolean = false, alt: Boolean = false): Boolean {
    return command(k, mod, shift, alt)
}

// Runs the checks for arrow keys, Home and End, the F9 loop, Space, Page Down, the panel toggles and the mix.
suspend fun keyChecks(state: DesktopState, check: Check) {
    val c: SongController = state.controller!!
    val bars: List<PlayedBar> = c.practice.bars
    // The middle bar leaves bars on both sides, so the beat and bar steps stay inside the song. An
    // empty bar list fails here.
    val bar = bars[bars.size / 2]
    // Seek a hair inside the bar.
    val barStart = c.tab.timeMap.audioTime(bar.start)
    c.player.seek(barStart + 0.01)
    delay(100)

    state.key("ArrowRight")
    delay(300)
    // The next beat must land past the seek point and no later than this bar's end, with 0.02 s of
    // slack each way.
    check("→ goes to the next beat", c.player.currentTime > barStart + 0.02 && c.player.currentTime < c.tab.timeMap.audioTime(bar.end) + 0.02, c.player.currentTime)
    val afterNext = c.player.currentTime
    state.key("ArrowLeft", alt = true)
    delay(300)
    check("⌥ ← goes back a beat", c.player.currentTime < afterNext, c.player.currentTime)
    state.key("ArrowRight", mod = true)
    delay(300)
    check("$MOD → goes to the next bar", abs(c.player.currentTime - c.tab.timeMap.audioTime(bar.end)) < 0.05, "${c.player.currentTime} vs ${c.tab.timeMap.audioTime(bar.end)}")
    c.player.seek(barStart + 0.5)
    state.key("Home")
    delay(200)
    check("Home goes to the start of the bar", abs(c.player.currentTime - barStart) < 0.05, c.player.currentTime)
    state.key("End", mod = true)
    delay(200)
    check("$MOD End goes to the last bar", abs(c.player.currentTime - c.tab.timeMap.audioTime(bars.last().start)) < 0.05, c.player.currentTime)
    state.key("Home", mod = true)
    delay(200)
    // The first bar's start is clamped at zero, as it may map to a negative audio time.
    check("$MOD Home goes to the first bar", abs(c.player.currentTime - c.tab.timeMap.audioTime(bars.first().start).coerceAtLeast(0.0)) < 0.05, c.player.currentTime)

    c.player.seek(barStart + 0.5)
    state.key("F9")
    delay(300)
    check("F9 loops this bar", c.player.loop.value != null, c.player.loop.value)
    state.key("F9")
    delay(300)
    check("F9 stops looping", c.player.loop.value == null)

    c.player.pause()
    // Starting 3 s into the bar means a position under 2 s can only come from a jump back.
    c.player.seek(barStart + 3)
    state.key(" ", shift = true)
    delay(300)
    check("⇧ Space plays from the start", c.player.isPlaying.value && c.player.currentTime < 2.0, c.player.currentTime)
    c.player.pause()

    state.key("PageDown")
    delay(200)
    check("Page Down, a pedal, plays", c.player.isPlaying.value)
    state.key("PageDown")
    delay(200)
    check("and pauses", !c.player.isPlaying.value)

    // Practice is opened first so that F5 closes it and leaves no panel.
    state.toggle(SidePanel.Practice)
    state.key("F5")
    check("F5 toggles Practice", state.panel == null)
    state.key("F6")
    check("F6 toggles Sections and tracks", state.panel == SidePanel.Sections)
    // The second F6 closes Sections again.
    state.key("F6")

    // X from the folded bar opens the mix.
    Prefs.controlsCollapsed = true
    delay(50)
    c.showingMix = false
    state.key("x")
    check("X opens the mix from the folded bar", c.showingMix && !Prefs.controlsCollapsed)
    state.key("x")
}
