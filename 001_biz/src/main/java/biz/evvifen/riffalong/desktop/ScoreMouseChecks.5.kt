package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.core.TabTimeMap
import kotlin.math.abs
import kotlinx.coroutines.delay

suspend fun DesktopState.syncChecks(mouse: Mouse, check: Check) {
    val c = controller!!
    c.clearLoop()
    c.player.pause(); mouse.settle(100)
    // Applying an empty map with the current offset drops every pin without saving, so the run
    // starts from an unpinned line-up.
    c.apply(TabTimeMap(emptyList(), c.tab.timeMap.offset), store = false)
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
    check("a click on the note pins it", clickBar(target.bar) && run { delay(800); c.adjusting != null }, c.adjusting?.point)
    check("the pin is on that bar", c.adjusting?.point?.bar == target.bar, c.adjusting?.point?.bar)

    c.player.pause()
    c.undoAdjust()
    mouse.settle(100)
    check("Undo in the prompt takes it back", c.tab.timeMap == before && c.adjusting == null)

    command("y"); check("Y starts the same thing", c.tab.syncAudioTime != null)
    command("Escape"); check("Esc cancels it", c.tab.syncAudioTime == null)

    // The line-up editor takes the control row's place.
    seek(c.tab.timeMap.audioTime(target.start) - 1.0)
    delay(300)
    command("w")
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

    mouse.click(xOf(strip, startAt, perSecond, startAt + 3.0), waveY); mouse.settle(200)
    check("a click on the waveform moves the song there",
        abs(c.player.currentTime - (startAt + 3.0)) < 0.1, c.player.currentTime)

    // A bar is moved by dragging its number along the timeline.
    val was = c.tab.timeMap.audioTime(target.start)
    // The drag is 60 px at 120 px per second, which is 0.5 s later. The check below expects that
    // shift within 0.14 s.
    mouse.drag(xOf(strip, startAt, perSecond, was) + 8, labelY,
        xOf(strip, startAt, perSecond, was) + 8 + 60, labelY)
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
    command("ArrowLeft"); mouse.settle(300)
    check("the left key moves it back earlier", c.tab.timeMap.audioTime(target.start) < pinned + 0.6, c.tab.timeMap.audioTime(target.start))

    println("INFO pins before undo ${c.tab.timeMap.manualPoints.map { it.audioTime }}")
    mouse.tap("sync.undo", check); mouse.settle(200)
    println("INFO after one undo ${c.tab.timeMap.manualPoints.map { it.audioTime }}")
    command("z", ctrl = true); mouse.settle(200)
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
    mouse.wheel(strip.left + 100, waveY, -8f, ctrl = true); mouse.settle(100)
    mouse.click(seekTo, waveY); mouse.settle(150)
    check("the wheel with Ctrl zooms it", abs(c.player.currentTime - beforeZoom) > 0.05, "$beforeZoom to ${c.player.currentTime}")
    mouse.tap("sync.zoomOut", check); mouse.settle(100)

    command(" "); delay(300)
    check("Space plays in the editor", c.player.isPlaying.value)
    command(" ")

    // after the three undos the pins should be back to the line-up we started with
    check("the editor leaves the sync as it found it", c.tab.timeMap.manualPoints.size == before.manualPoints.size, c.tab.timeMap.manualPoints.size)

    command("Escape"); mouse.settle(300)
    check("Esc closes the editor", !c.showingSyncEditor && Probe.at["scrubber"] != null)
    command("w"); mouse.settle(1200)
    val rect = Probe.at["sync.timeline"] ?: return
    mouse.click(xOf(strip, startAt, perSecond, was) + 8, labelY); mouse.settle(300)
}
