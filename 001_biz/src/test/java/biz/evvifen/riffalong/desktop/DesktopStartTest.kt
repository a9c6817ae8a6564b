/*
 * Runs the desktop start headless: a DesktopState over a freshly started app, the demo songs from
 * Tutorial, and pending preparation resumed. It adds three click tracks, waits until each has
 * stems and an analysis, then expects a fourth add to throw OverSongLimit, set the paywall reason
 * and leave the library at four songs.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.TestBackend
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.tutorial.Tutorial
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The start as main joins it, headless: the app's services under the window's state. */
class DesktopStartTest {
    @TempDir lateinit var dir: File

    init { TestBackend.start() }

    @Test
    fun `the app starts, added files open and get ready, and the fourth song of a month opens the paywall`() = runBlocking {
        val app = TestApp.start(File(dir, "data"))
        val state = DesktopState(app, CoroutineScope(SupervisorJob() + Dispatchers.Main))
        Tutorial.addSongsIfNeeded(app.context, app.library)
        app.preparer.resumePending()
        // Pro is on sale here and not held, so the free quota counts.
        ProStore.refresh()

        val files = (1..4).map { TestApp.clickTrack(File(dir, "Band - Song $it.wav"), seconds = 3.0) }
        // Each add returns its song, and the open song must then be the last one added.
        val added = files.take(3).map { state.addFile(it, null, null, "file") }
        assertEquals(added.last().id, state.songId)
        // The demo song was installed first.
        assertEquals(listOf("Song 1", "Song 2", "Song 3", "Swing Low"), app.library.songs.value.map { it.title })
        assertEquals(setOf("Band", "Wild Blue Country"), app.library.songs.value.map { it.artist }.toSet())
        TestApp.await(120, "stems and chords") {
            added.all { app.library.song(it.id)?.stemsReady == true && app.analyzer.analyses.value[it.id] != null }
        }

        // The three added files used the free plan's three songs while the demo song did not
        // count, so this fourth add is refused and not saved, leaving three files plus the demo.
        assertThrows(OverSongLimit::class.java) { runBlocking { state.addFile(files[3], null, null, "file") } }
        assertEquals(ProReason.SongLimit, ProStore.paywall.value)
        assertEquals(4, app.library.songs.value.size)
    }
}
