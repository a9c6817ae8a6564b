/*
 * Tests SourceHTTP and FileDownloader, the shared HTTP layer of the source clients. The normalize
 * cases pin down scheme choice, trailing-slash handling and rejected input. The download test runs
 * each error status and a truncated body through FileDownloader, checking the SourceError it
 * raises and that the directory is left empty. Another test uses an OkHttp EventListener to show
 * that a coroutine timeout cancels the call in flight, and the last checks how SourceHTTP.json
 * maps a 403 and an HTML page.
 */
package biz.evvifen.riffalong.sources

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SourceHTTPTest {
    /**
     * Returns null when normalize rejects the text, so the cases can compare plain strings.
     */
    private fun normalized(text: String) = SourceHTTP.normalize(text)?.toString()

    @Test
    fun `normalize assumes http for local hosts and https elsewhere, and drops trailing slashes`() {
        assertEquals("http://nas.local/", normalized("nas.local"))
        assertEquals("http://nas.local/", normalized("  nas.local/// "))
        assertEquals("http://localhost:4533/", normalized("localhost:4533"))
        assertEquals("http://mybox:8096/", normalized("mybox:8096"))
        // Trailing slashes are dropped from a path, but an empty path keeps its root "/".
        assertEquals("http://192.168.1.20:4533/music", normalized("192.168.1.20:4533/music/"))
        assertEquals("http://10.0.0.2/", normalized("10.0.0.2"))
        assertEquals("http://172.16.0.9/", normalized("172.16.0.9"))
        assertEquals("https://172.32.0.9/", normalized("172.32.0.9"))
        assertEquals("https://music.example.com/", normalized("music.example.com"))
        // A given scheme is kept, even for a local host.
        assertEquals("https://nas.local:8443/jf", normalized("https://nas.local:8443/jf/"))
        assertEquals("http://music.example.com/", normalized("http://music.example.com"))
    }

    @Test
    fun `normalize rejects what cannot be an address`() {
        // Empty or blank text, a bare slash, a space in the host, a non-HTTP scheme and a
        // non-numeric port are all rejected.
        for (text in listOf("", "   ", "/", "nas local", "ftp://nas.local", "nas.local:port")) {
            assertNull(SourceHTTP.normalize(text), text)
        }
    }

    @Test
    fun `a failed download maps the status and leaves neither the file nor its part file`(@TempDir dir: File) {
        // /short declares 50,000 bytes but sends 1,000, so the connection drops mid-body;
        // /status/N answers with status N.
        FakeServer { req ->
            if (req.path == "/short") Reply(200, ByteArray(1000), declaredLength = 50_000)
            else Reply(req.path.removePrefix("/status/").toInt())
        }.use { server ->
            val cases = mapOf(
                "/status/401" to SourceError.SignInFailed(),
                "/status/403" to SourceError.DownloadsNotAllowed(),
                "/status/404" to SourceError.Server(404),
                "/short" to SourceError.Unreachable("127.0.0.1"),
            )
            // The same destination is reused for every case, so the empty-directory check also
            // shows no part file is left from earlier cases.
            for ((path, expected) in cases) {
                val destination = File(dir, "song.flac")
                val error = assertThrows<SourceError>(path) {
                    runBlocking {
                        FileDownloader.download(testHttp, Request.Builder().url(server.base + path).build(), destination) {}
                    }
                }
                // The expected errors are new instances, so this relies on SourceError comparing
                // by value.
                assertEquals(expected, error, path)
                assertEquals(emptyList<String>(), dir.list()!!.toList(), path)
            }
        }
    }

    @Test
    fun `cancelling the caller cancels the HTTP call in flight`() {
        // `release` holds the fake's reply back and `cancelled` trips when OkHttp reports the call
        // cancelled.
        val release = CountDownLatch(1)
        val cancelled = CountDownLatch(1)
        val http = OkHttpClient.Builder().eventListener(object : EventListener() {
            override fun canceled(call: Call) = cancelled.countDown()
        }).build()
        FakeServer { release.await(10, TimeUnit.SECONDS); Reply.json("{}") }.use { server ->
            try {
                // The 300 ms timeout fires while the fake is still blocked, and must cancel the
                // underlying OkHttp call, not just the waiting coroutine.
                assertThrows<TimeoutCancellationException> {
                    runBlocking {
                        withTimeout(300) { SourceHTTP.json(Request.Builder().url(server.base + "/slow").build(), http) }
                    }
                }
                assertTrue(cancelled.await(5, TimeUnit.SECONDS), "the OkHttp call was not cancelled")
            } finally {
                // Lets the fake's handler thread finish even when an assertion fails.
                release.countDown()
            }
        }
    }

    @Test
    fun `403 is a refused sign-in and a web page is an unexpected response`() {
        FakeServer { req ->
            if (req.path == "/page") Reply(200, "<!DOCTYPE html><html><body>Router login</body></html>".toByteArray())
            else Reply(403)
        }.use { server ->
            fun fetch(path: String) = runBlocking { SourceHTTP.json(Request.Builder().url(server.base + path).build(), testHttp) }
            // Unlike a 403 during a download, which is DownloadsNotAllowed, a 403 on a JSON
            // request is expected as a refused sign-in.
            assertThrows<SourceError.SignInFailed> { fetch("/admin") }
            assertThrows<SourceError.UnexpectedResponse> { fetch("/page") }
        }
    }
}
