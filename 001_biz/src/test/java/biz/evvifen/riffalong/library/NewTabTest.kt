/*
 * Saves a song whose tab was lined up automatically with an offset and a sync point, replaces its
 * tab through useNewTab, and checks that the returned song has no offset source or sync points, a
 * zero offset, and the new file's text behind tabFile.
 */
package biz.evvifen.riffalong.library

import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.core.SyncPoint
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NewTabTest {
    @Test
    fun `a replaced tab drops the old tab's sync, so the new one is lined up afresh`() {
        val data = Files.createTempDirectory("newtab").toFile()
        val library = TestApp.start(data).library
        val tab = File(data, "new.gp").apply { writeText("tab") }
        library.save(Song("A", "Song", "original.wav", "tab.gp", stemsReady = true, tabOffset = 1.5,
            offsetSource = Song.OffsetSource.Automatic, syncPoints = listOf(SyncPoint(2.0, 0.5))))

        val updated = library.useNewTab(tab, library.song("A")!!)

        assertNull(updated.offsetSource)
        assertNull(updated.syncPoints)
        assertEquals(0.0, updated.tabOffset)
        assertEquals("tab", library.tabFile(updated)!!.readText())
    }
}
