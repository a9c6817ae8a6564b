package biz.evvifen.riffalong.desktop

import kotlinx.coroutines.delay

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
