package biz.evvifen.riffalong.desktop

import java.awt.event.KeyEvent
import java.io.File

/**
 * Tutorial scene: play along with a YouTube video.
 *
 * The scene pastes a YouTube link into Add a song and waits for the link to be
 * read. It then starts playback beside the tab, points at the video speed
 * control, and clicks Find your copy.
 *
 * It ends by closing the Add a song screen and pausing the video. It also
 * removes every song the scene added and restores the song that was open, so
 * the next scene starts from a clean state.
 */
internal suspend fun TutorialRun.youTubeSongsTour() {
    // Song ids present before the scene; cleanup deletes only songs whose ids are not in this set.
    val baseline = state.app.library.songs.value.map { it.id }.toSet()
    val openSong = state.songId

    // The same Music folder under filesDir is deleted recursively at the end.
    musicFolder(java.io.File(state.app.context.filesDir, "Music"))
    line("Paste a YouTube link into Add a song, and you can play along with the video, free. It doesn't count toward your songs.")
    state.addSong()
    hold(600)

    // ---- 1. the Add song screen accepts a link and reads it.
    typeText("https://www.youtube.com/watch?v=aqz-KE-bpKQ")
    // Wait until the link has been read or has failed. The wait is bounded, so
    // a demo that cannot reach the network ends instead of hanging.
    var waited = 0
    // At most 200 checks of 50 ms, so the wait is capped at about 10 seconds.
    while (state.addingSong?.videoDetails == null &&
        state.addingSong?.videoError == null &&
        waited++ < 200
    ) {
        hold(50)
    }
    hold(800)
    awaitLine()

    // ---- 2. it plays, beside the tab.
    line("It plays in YouTube's own player, beside the tab. Add a tab and the cursor follows the video. Sync lines them up.")
    keyDown(KeyEvent.VK_ENTER)
    hold(2500)
    awaitLine()

    // ---- 3. the video's speed control.
    val controller = state.controller
    // Read here so the final pause reaches this controller's video, whatever state.controller
    // holds by then.
    line("Speed is YouTube's own too. And the Space bar plays and pauses, as it does everywhere.")
    moveTo("videoSpeed")
    hold(1400)
    awaitLine()

    // ---- 4. Find your copy.
    line("YouTube doesn't allow working with its audio. So for stems, slowing down without the pitch changing, and loops, Find your copy looks for the song in your own music, and swaps it in. The tab and your practice stay.")
    click("primary.Find your copy")
    hold(3600)
    awaitLine()

    // ---- leave nothing behind.
    state.addingSong?.close()
    controller?.video?.pause()
    // Every song this scene created is removed from the library.
    state.app.library.songs.value
        .filter { it.id !in baseline }
        .forEach { state.app.library.delete(it) }
    // Restored after the deletions, so the open song is the one from before the scene.
    state.songId = openSong
    // Remove the Music folder used above.
    File(state.app.context.filesDir, "Music").deleteRecursively()
    hold(400)
}

/** Makes [dir], the Music folder a test library's music search reads, so Find your copy looks there. */
private fun musicFolder(dir: File) {
    dir.mkdirs()
}
