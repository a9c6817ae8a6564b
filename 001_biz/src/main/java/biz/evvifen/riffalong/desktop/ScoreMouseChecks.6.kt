package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.practice.getOpenTrickySections
import biz.evvifen.riffalong.tutorial.Tutorial
import java.io.File
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay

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
            val already = getOpenTrickySections(c.song).firstOrNull { s ->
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
