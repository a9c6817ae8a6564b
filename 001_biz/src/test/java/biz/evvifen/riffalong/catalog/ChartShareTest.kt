/*
 * Signs a user in through TestBackend, imports and prepares a three-second click track, then polls
 * for up to 120 seconds until the backend has logged a signed-in PUT to the charts path.
 */
package biz.evvifen.riffalong.catalog

import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.TestBackend
import biz.evvifen.riffalong.account.AccountStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChartShareTest {
    @TempDir lateinit var dir: File

    init { TestBackend.start() }

    @Test
    fun `a signed-in user's analysed song with stems sends its chart`() = runBlocking {
        val app = TestApp.start(File(dir, "data"))
        AccountStore.sendCode("bea@example.com")
        AccountStore.verify("bea@example.com", TestBackend.codes.getValue("bea@example.com"))
        val song = app.library.importAudio(TestApp.clickTrack(File(dir, "Band - Clicks.wav"), seconds = 3.0))
        app.preparer.prepare(song)
        // Backend tokens are named token- plus a count, so this prefix shows the chart was sent
        // with the session token.
        TestApp.await(120, "the chart sent") { TestBackend.seen.any { it.startsWith("PUT /v1/charts token-") } }
    }
}
