/*
 * Tests the Subsonic client against a fake server under /music that checks the client name, JSON
 * format, API version, credentials and user on every request. FakeSubsonic.handle answers ping,
 * search3 and download and logs in `auth` which scheme each request used. The tests check
 * salted-token sign-in, fallback to the hex-encoded password on error 41 and keeping it
 * afterwards, how connect failures map to errors, and search filtering and a download through a
 * part file with progress.
 */
package biz.evvifen.riffalong.sources

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A Subsonic server under /music speaking [version], checking every request's credentials. */
private class FakeSubsonic(
    private val password: String,
    private val acceptsTokens: Boolean = true,
    private val version: String = "1.16.1",
) {
    /**
     * One entry per authenticated request, "token" or "legacy", in arrival order.
     */
    val auth = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Songs are matched by their whole JSON text: for "blue", 7, 8 and 9 match, and the client is
     * expected to drop 8 as a video and 9 as untitled.
     */
    private val library = listOf(
        """{"id":7,"title":"Blue / Green","artist":"Miles Davis","album":"Kind of Blue","duration":337,
            "suffix":"FLAC","size":200000,"coverArt":"al-1"}""",
        """{"id":"8","title":"Blue Train","isVideo":true}""",
        """{"id":"9","album":"Blue untitled"}""",
        """{"id":"10","title":"So What","album":"Live"}""",
    ).map { Json.parseToJsonElement(it) }

    private fun envelope(status: String, vararg extra: Pair<String, JsonElement>) = Reply.json(buildJsonObject {
        put("subsonic-response", buildJsonObject {
            put("status", status); put("version", version); put("type", "navidrome")
            extra.forEach { (k, v) -> put(k, v) }
        })
    })

    private fun failure(code: Int) = envelope("failed", "error" to buildJsonObject { put("code", code); put("message", "no") })

    /**
     * Compares dotted versions numerically field by field: for "1.15.0" and "1.16.1" the first
     * differing pair is (15, 16), so it is older. Equal prefixes give false, and zip stops at the
     * shorter version.
     */
    private fun older(a: String, b: String) =
        a.split('.').map(String::toInt).zip(b.split('.').map(String::toInt)).firstOrNull { (x, y) -> x != y }
            ?.let { (x, y) -> x < y } ?: false

    fun handle(req: Seen): Reply {
        val method = req.path.removePrefix("/music/rest/").removeSuffix(".view")
        if (!req.path.startsWith("/music/rest/")) return Reply(404)
        val q = req.query
        if (q["c"] != "Riffalong" || q["f"] != "json") return failure(10)
        // A server older than the client's requested version answers code 30.
        if (older(version, q.getValue("v"))) return failure(30) // the server must upgrade
        val token = q["t"]
        val salt = q["s"]
        val legacy = q["p"]
        val authorized = when {
            // Token auth requires a salt of at least six characters and a token equal to
            // md5(password + salt).
            token != null && salt != null -> {
                auth += "token"
                // Servers that refuse tokens answer 41 before checking them, which is what
                // triggers the client's fallback.
                if (!acceptsTokens) return failure(41)
                salt.length >= 6 && token == md5Hex(password + salt)
            }
            legacy != null -> {
                auth += "legacy"
                // The legacy password is "enc:" plus the hex of its UTF-8 bytes, so ä contributes
                // two bytes.
                legacy == "enc:" + password.toByteArray().joinToString("") { "%02x".format(it) }
            }
            else -> false
        }
        if (!authorized || q["u"] != "ana") return failure(40)
        return when (method) {
            "ping" -> envelope("ok")
            "search3" -> {
                // The search must ask for no artists and no albums.
                if (q["artistCount"] != "0" || q["albumCount"] != "0") return failure(10)
                val songs = library.filter { it.toString().contains(q.getValue("query"), ignoreCase = true) }
                    .take(q.getValue("songCount").toInt())
                envelope("ok", "searchResult3" to buildJsonObject { put("song", JsonArray(songs)) })
            }
            "download" -> if (q["format"] == "raw") Reply(200, audioBytes(q.getValue("id"))) else failure(10)
            else -> failure(0)
        }
    }
}

class SubsonicClientTest {
    /**
     * The address ends in a slash, while the account's base URL is expected without one.
     */
    private fun connect(server: FakeServer, password: String) = runBlocking {
        SubsonicClient.connect("${server.address}/music/", "ana", password, testInfo, testHttp)
    }

    @Test
    fun `connects with a salted md5 token and names the server by its type`() {
        val fake = FakeSubsonic("s3cret")
        FakeServer(fake::handle).use { server ->
            val account = connect(server, "s3cret")
            // The name comes from the envelope's type "navidrome" and the host.
            assertEquals("Navidrome on 127.0.0.1", account.name)
            assertEquals("${server.base}/music", account.baseUrl.toString())
            assertFalse(account.legacyAuth)
            assertEquals(listOf("token"), fake.auth)
        }
    }

    @Test
    fun `falls back to the hex password after error 41 and keeps using it`() {
        val fake = FakeSubsonic("pässword", acceptsTokens = false)
        FakeServer(fake::handle).use { server ->
            val account = connect(server, "pässword")
            assertTrue(account.legacyAuth)
            // The first attempt used a token and got 41; the retry used the hex password.
            assertEquals(listOf("token", "legacy"), fake.auth)
            val found = runBlocking { MusicSources.client(account, "pässword", testInfo, testHttp).search("blue") }
            assertEquals(listOf("7"), found.map { it.id })
            // The search adds only one "legacy" entry, so legacyAuth makes the client skip the
            // token attempt.
            assertEquals(listOf("token", "legacy", "legacy"), fake.auth)
        }
    }

    @Test
    fun `connect reports a bad address, wrong password and a server that is not Subsonic`() {
        // Fails on the address itself, before any server is contacted.
        assertThrows<SourceError.BadAddress> { runBlocking { SubsonicClient.connect("no such host", "ana", "x", testInfo, testHttp) } }
        FakeServer(FakeSubsonic("s3cret")::handle).use { server ->
            assertThrows<SourceError.SignInFailed> { connect(server, "wrong") }
        }
        // JSON without a subsonic-response envelope is expected as an unexpected response.
        FakeServer { Reply.json("""{"hello":"world"}""") }.use { server ->
            assertThrows<SourceError.UnexpectedResponse> { connect(server, "s3cret") }
        }
        // Codes other than 40/41/42/50 surface as the server's own failure.
        FakeServer(FakeSubsonic("s3cret", version = "1.15.0")::handle).use { server ->
            assertEquals(30, assertThrows<SubsonicClient.SubsonicFailure> { connect(server, "s3cret") }.code)
        }
    }

    @Test
    fun `search3 finds songs and download view saves one through a part file`(@TempDir dir: File) {
        FakeServer(FakeSubsonic("s3cret")::handle).use { server ->
            val client = MusicSources.client(connect(server, "s3cret"), "s3cret", testInfo, testHttp)
            // The video and the untitled song are dropped.
            val track = runBlocking { client.search("blue", limit = 10) }.single()
            // The slash in the title becomes a dash in the file name, and FLAC is lowercased.
            assertEquals("Blue / Green", track.title)
            assertEquals("flac", track.fileExtension)
            assertEquals(337.0, track.duration)
            assertEquals(200_000L, track.size)
            assertEquals("/music/rest/getCoverArt.view", track.artworkUrl?.encodedPath)
            assertEquals("al-1", track.artworkUrl?.queryParameter("id"))
            assertEquals("10", server.seen.last().query["songCount"])

            val progress = mutableListOf<Double>()
            var partOnlyWhileRunning = true
            val file = runBlocking {
                client.download(track, dir) { p ->
                    progress += p
                    // Before progress reaches 1.0 only the .part file may exist; the final name
                    // appears afterwards.
                    if (p < 1.0) partOnlyWhileRunning = partOnlyWhileRunning &&
                        File(dir, "Blue - Green.flac.part").exists() && !File(dir, "Blue - Green.flac").exists()
                }
            }
            assertEquals(File(dir, "Blue - Green.flac"), file)
            assertArrayEquals(audioBytes("7"), file.readBytes())
            assertEquals(listOf("Blue - Green.flac"), dir.list()!!.toList())
            assertTrue(partOnlyWhileRunning && progress.first() < 1.0, "$progress")
            assertEquals(1.0, progress.last())
            // Progress never goes backwards and ends at 1.0.
            assertEquals(progress.sorted(), progress)
        }
    }
}
