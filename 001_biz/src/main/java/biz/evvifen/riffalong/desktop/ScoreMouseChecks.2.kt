package biz.evvifen.riffalong.desktop

import kotlinx.coroutines.delay
import kotlin.math.abs

// Runs the mouse checks: it seeks to the start, reads the visible bars, clicks one and
// checks that playback follows, then clicks a later bar during playback.
suspend fun scoreMouseChecks(
  state: DesktopState,
  name: String,
  check: Check,
) {
  val song = state.controller!!

  // Read the visible bar indices off the live layout rather than assuming any.
  song.player.seek(0.0)
  delay(200)
  // The script result arrives as a quoted string. A null result or non-numeric pieces give fewer
  // bars rather than an error.
  val firstBars =
    song.tab.view
      .evaluate(
        "Array.from(window.RiffalongAlphaTab.renderer.boundsLookup.staffSystems)" +
          ".slice(0, 2).map(s => s.bars.map(b => b.index).join(',')).join(',')",
      )?.trim('"')
      ?.split(',')
      ?.mapNotNull { it.toIntOrNull() }
      .orEmpty()
      .filter { n -> song.practice.bars.any { it.bar == n } } // keep only bars that are played
  println("INFO $name bars near the top: $firstBars, ${song.practice.bars.size} played bars, ${song.tab.tracks.size} tracks")

  // The second-to-last visible bar, or bar index 3 if there is none.
  val barIndex = firstBars.getOrNull(firstBars.size - 2) ?: 3
  val map = song.tab.timeMap
  // Throws if no played bar has this index, which includes the fallback index 3.
  val expectedBar = song.practice.bars.first { it.bar == barIndex }
  val expectedTime = map.audioTime(expectedBar.start)

  check(
    "$name: bar ${barIndex + 1} is on the page",
    clickBar(state, barIndex),
  )
  check(
    "$name: a click on a bar moves the song there",
    abs(song.player.currentTime - expectedTime) < 0.2,
    "${song.player.currentTime} vs $expectedTime",
  )

  song.player.play(false)
  delay(600)
  check(
    "$name: play carries on from there",
    song.player.currentTime in expectedTime..(expectedTime + 2.5),
    song.player.currentTime,
  )

  // Click another bar while it's playing: it must jump there.
  val otherBar = song.practice.bars.first { it.bar > barIndex + 2 }
  // Throws when no played bar lies more than two bars past the clicked one.
  val otherTime = map.audioTime(otherBar.start)
  clickBar(state, otherBar.bar)
  check(
    "$name: a click while playing jumps there",
    abs(song.player.currentTime - otherTime) < 0.7,
    "${song.player.currentTime} vs $otherTime",
  )
  song.player.pause()
}
