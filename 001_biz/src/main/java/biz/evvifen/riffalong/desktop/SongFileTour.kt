/*
 * Scripted tutorial step: it opens the first song with ready, non-empty stems, points at the save
 * menu, exports to a cache file and waits, shows the which-song prompt, then deletes the file and
 * restores the previous song.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import java.io.File

/**
 * Song files: writing one, opening one, and giving a tab to a song.
 * The save half runs only when there's a song with stems to write.
 */
internal suspend fun TutorialRun.songFileTour() {
    val song = state.app.library.songs.value.firstOrNull { it.stemsReady && state.app.library.stemFiles(it).isNotEmpty() }
    val returnTo = state.songId
    if (song != null) {
        // Characters the regex matches, control characters included, become underscores, so the
        // title can be used as a file name.
        val file = File(state.app.context.cacheDir, "${song.title.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")}.riffalong")
        state.open(song.id)
        hold(1500)

        line("A song file carries a finished song to another device: its recording, its stems and its tab. It's in the three dots, as Save Song File.")
        click("tool.more")
        hold(600)
        moveTo("menu.Save Song File\u2026")
        hold(1000)
        awaitLine()
        click("tool.more")

        state.exportSongFile(song, file)
        line("It takes a few seconds, with the stems being converted to save space.")
        var waitedFile = 0
        // Polls every 50 ms while exporting, giving up after 2400 polls, about two minutes.
        while (state.exporting != null && waitedFile++ < 2400) hold(50)
        hold(400)
        awaitLine()

        line("To open one, drop it on the window, or double-click it. A song you already have takes the new audio, and keeps your sync and your practice.")
        hold(2600)
        awaitLine()

        line("Open a Guitar Pro file from outside, and Riffalong asks which song it's for.")
        // The prompt shows only while this line is spoken and is cleared afterwards.
        state.tabNeedingSong = File("My Song.gp")
        hold(2800)
        awaitLine()
        state.tabNeedingSong = null

        file.delete()
        state.songId = returnTo
    }
    hold(300)
}
