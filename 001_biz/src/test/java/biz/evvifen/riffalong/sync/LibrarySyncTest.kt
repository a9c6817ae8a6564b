/*
 * Checks that a song imported in one data folder, with its stems and a tab, shows up in a second
 * data folder on the same account through library sync. The first device is a full TestApp, signed
 * in with the code the test backend recorded for the address. The second is built by hand from a
 * Context, a SongLibrary and a LibrarySync. Both sides run two alternating sync cycles before the
 * second library is checked, and both leave the network at the end.
 */
package biz.evvifen.riffalong.sync

import android.content.Context
import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.TestBackend
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.desktop.DesktopSync
import biz.evvifen.riffalong.library.SongLibrary
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Library sync between two data folders on one account, through the native node stand-in. */
class LibrarySyncTest {
    @TempDir lateinit var dir: File

    /**
     * Runs when JUnit constructs the test instance, so the backend is up before the test body
     * sends and verifies a code.
     */
    init { TestBackend.start() }

    @Test
    fun `a song with stems and tab on one device arrives in the other's library`() = runBlocking {
        val app = TestApp.start(File(dir, "one"))
        AccountStore.sendCode("ann@example.com")
        AccountStore.verify("ann@example.com", TestBackend.codes.getValue("ann@example.com"))
        val song = app.library.importAudio(TestApp.clickTrack(File(dir, "Band - Clicks.wav"), seconds = 3.0))
        app.preparer.prepare(song)
        // The tab is attached only after the stems are ready, so both are in the library before
        // the first sync cycle.
        TestApp.await(300, "stems") { app.library.song(song.id)?.stemsReady == true }
        app.library.useNewTab(File(dir, "tab.gp").apply { writeText("a tab") }, app.library.song(song.id)!!)

        val other = File(dir, "two")
        // The second side has its own folder with a Cache folder created up front, but reads the
        // first app's assets.
        val context = Context(other, File(other, "Cache").apply { mkdirs() }, app.context.assets)
        val library = SongLibrary(context)
        val sync = LibrarySync(context, library, DesktopSync { null })
        // Each side allows the devices it has seen listed, so the second pass of each brings it in.
        repeat(2) {
            app.sync.cycle()
            sync.cycle()
        }

        val arrived = library.song(song.id)!!
        assertTrue(arrived.stemsReady)
        // The arrived song must carry all six stem files, not just the stems-ready flag.
        assertEquals(6, library.stemFiles(arrived).size)
        assertEquals("a tab", library.tabFile(arrived)!!.readText())
        // single() throws unless exactly one entry has arrived, and that entry's count must be 1.
        assertEquals(1, sync.arrived.value.values.single())
        app.sync.leaveNetwork()
        sync.leaveNetwork()
    }
}
