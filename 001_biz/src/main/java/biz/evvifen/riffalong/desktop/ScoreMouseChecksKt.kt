package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.PlayedBar
import kotlin.math.abs
import kotlinx.coroutines.delay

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

    keyChecksKey(state, "ArrowRight")
    delay(300)
    // The next beat must land past the seek point and no later than this bar's end, with 0.02 s of
    // slack each way.
    check("→ goes to the next beat", c.player.currentTime > barStart + 0.02 && c.player.currentTime < c.tab.timeMap.audioTime(bar.end) + 0.02, c.player.currentTime)
    val afterNext = c.player.currentTime
    keyChecksKey(state, "ArrowLeft", alt = true)
    delay(300)
    check("⌥ ← goes back a beat", c.player.currentTime < afterNext, c.player.currentTime)
    keyChecksKey(state, "ArrowRight", mod = true)
    delay(300)
    check("$MOD → goes to the next bar", abs(c.player.currentTime - c.tab.timeMap.audioTime(bar.end)) < 0.05, "${c.player.currentTime} vs ${c.tab.timeMap.audioTime(bar.end)}")
    c.player.seek(barStart + 0.5)
    keyChecksKey(state, "Home")
    delay(200)
    check("Home goes to the start of the bar", abs(c.player.currentTime - barStart) < 0.05, c.player.currentTime)
    keyChecksKey(state, "End", mod = true)
    delay(200)
    check("$MOD End goes to the last bar", abs(c.player.currentTime - c.tab.timeMap.audioTime(bars.last().start)) < 0.05, c.player.currentTime)
    keyChecksKey(state, "Home", mod = true)
    delay(200)
    // The first bar's start is clamped at zero, as it may map to a negative audio time.
    check("$MOD Home goes to the first bar", abs(c.player.currentTime - c.tab.timeMap.audioTime(bars.first().start).coerceAtLeast(0.0)) < 0.05, c.player.currentTime)

    c.player.seek(barStart + 0.5)
    keyChecksKey(state, "F9")
    delay(300)
    check("F9 loops this bar", c.player.loop.value != null, c.player.loop.value)
    keyChecksKey(state, "F9")
    delay(300)
    check("F9 stops looping", c.player.loop.value == null)

    c.player.pause()
    // Starting 3 s into the bar means a position under 2 s can only come from a jump back.
    c.player.seek(barStart + 3)
    keyChecksKey(state, " ", shift = true)
    delay(300)
    check("⇧ Space plays from the start", c.player.isPlaying.value && c.player.currentTime < 2.0, c.player.currentTime)
    c.player.pause()

    keyChecksKey(state, "PageDown")
    delay(200)
    check("Page Down, a pedal, plays", c.player.isPlaying.value)
    keyChecksKey(state, "PageDown")
    delay(200)
    check("and pauses", !c.player.isPlaying.value)

    // Practice is opened first so that F5 closes it and leaves no panel.
    state.toggle(SidePanel.Practice)
    keyChecksKey(state, "F5")
    check("F5 toggles Practice", state.panel == null)
    keyChecksKey(state, "F6")
    check("F6 toggles Sections and tracks", state.panel == SidePanel.Sections)
    // The second F6 closes Sections again.
    keyChecksKey(state, "F6")

    // X from the folded bar opens the mix.
    Prefs.controlsCollapsed = true
    delay(50)
    c.showingMix = false
    keyChecksKey(state, "x")
    check("X opens the mix from the folded bar", c.showingMix && !Prefs.controlsCollapsed)
    keyChecksKey(state, "x")
}
