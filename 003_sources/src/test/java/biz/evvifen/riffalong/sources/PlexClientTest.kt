/*
 * Tests the Plex client against a fake Media Server that requires the token and client identity in
 * the query and JSON in Accept. FakePlex.handle serves the root probe, a hub search returning
 * track, artist and album hubs, artist and album children, and part downloads. The client is
 * expected to expand artist and album hits into their tracks, removing duplicates, and to fetch
 * parts with download=1. A final test gives the account a dead base URL, checks that search falls
 * over to an alternate URL, and checks that without one the result is Unreachable.
 */
package biz.evvifen.riffalong.sources

import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A Plex Media Server named "Attic" that answers only to the token "plex-tok". */
private class FakePlex {
    /**
     * Crooner is not in `artists`, so Blue Moon is reachable only as a title hit, while the two
     * Blue Band tracks also come through the artist and the album.
     */
    private val tracks = listOf(
        track(100, "Blue Moon", "Crooner", 30),
        track(101, "Intro", "Blue Band", 20),
        track(102, "Outro", "Blue Band", 20),
    )
    private val artists = mapOf(10 to "Blue Band")
    private val albums = mapOf(20 to "Blue Album", 30 to "Standards")

    /**
     * Duration is in milliseconds and is expected to come out as 200.0 seconds. The container says
     * mp4 while the part file ends in .m4a, and the test expects m4a.
     */
    private fun track(key: Int, title: String, artist: String, album: Int) = Json.parseToJsonElement(
        """{"type":"track","ratingKey":"$key","title":"$title","grandparentTitle":"$artist","parentRatingKey":"$album",
           "duration":200000,"parentThumb":"/library/metadata/$album/thumb/1",
           "Media":[{"container":"mp4","Part":[{"key":"/library/parts/$key/1/file.m4a","size":200000}]}]}""",
    ).jsonObject

    /**
     * Wraps the given fields in the MediaContainer object that every Plex JSON reply has.
     */
    private fun container(vararg fields: Pair<String, JsonElement>) =
        Reply.json(buildJsonObject { put("MediaContainer", JsonObject(fields.toMap())) })

    private fun hub(type: String, items: List<JsonObject>) = buildJsonObject { put("type", type); put("Metadata", JsonArray(items)) }

    /**
     * Turns the names containing the query, ignoring case, into hub entries of the given type.
     */
    private fun named(type: String, names: Map<Int, String>, query: String) =
        names.filterValues { it.contains(query, true) }.map { (key, name) ->
            buildJsonObject { put("type", type); put("ratingKey", key); put("title", name) }
        }

    fun handle(req: Seen): Reply {
        val q = req.query
        // Token checks come first, so a request without the token is a 401 whatever its path.
        if (q["X-Plex-Token"] != "plex-tok") return Reply(401)
        if (q["X-Plex-Client-Identifier"] != "dev-1" || q["X-Plex-Product"] != "Riffalong") return Reply(400)
        // allLeaves lists an artist's tracks and children an album's tracks; the key is the artist
        // or album ratingKey.
        val children = Regex("/library/metadata/(\\d+)/(allLeaves|children)").matchEntire(req.path)
        val part = Regex("/library/parts/(\\d+)/1/file.m4a").matchEntire(req.path)
        return when {
            // Every request except a part download must accept JSON.
            req.header("Accept") != "application/json" && part == null -> Reply(406)
            req.path == "/" -> container("friendlyName" to JsonPrimitive("Attic"), "machineIdentifier" to JsonPrimitive("abc123"))
            // The search must turn off collections; otherwise it falls through to 404.
            req.path == "/hubs/search" && q["includeCollections"] == "0" -> {
                val query = q.getValue("query")
                val hubs = listOf(
                    hub("track", tracks.filter { it.string("title")!!.contains(query, true) }),
                    hub("artist", named("artist", artists, query)),
                    hub("album", named("album", albums, query)),
                )
                container("Hub" to JsonArray(hubs))
            }
            children != null -> {
                val (key, kind) = children.destructured
                // Tracks carry the artist's name but the album's key, so artists are matched by
                // name and albums by key.
                val name = if (kind == "allLeaves") artists[key.toInt()] else albums[key.toInt()]
                container("Metadata" to JsonArray(tracks.filter {
                    if (kind == "allLeaves") it.string("grandparentTitle") == name else it.string("parentRatingKey") == key
                }))
            }
            // The part key equals the track's ratingKey, so the bytes match audioBytes of the
            // track id.
            part != null && q["download"] == "1" -> Reply(200, audioBytes(part.groupValues[1]))
            else -> Reply(404)
        }
    }
}

class PlexClientTest {
    @Test
    fun `connect probes the root with the token and takes the server's name`() {
        FakeServer(FakePlex()::handle).use { server ->
            val account = runBlocking { PlexClient.connect(server.address, "plex-tok", testInfo, testHttp) }
            assertEquals(SourceKind.PLEX, account.kind)
            assertEquals("Attic", account.name)
            // The base URL keeps the root slash.
            assertEquals(server.base + "/", account.baseUrl.toString())
            assertEquals("/", server.seen.single().path)

            // An empty token is left out of the URL, and the server refuses.
            assertThrows<SourceError.SignInFailed> { runBlocking { PlexClient.connect(server.address, "", testInfo, testHttp) } }
            // No token parameter at all reaches the fake, so it answers 401, which connect reports
            // as SignInFailed.
            assertTrue("X-Plex-Token" !in server.seen.last().query)
        }
        // "a b" cannot be an address, so this fails before any request is made.
        assertThrows<SourceError.BadAddress> { runBlocking { PlexClient.connect("a b", "t", testInfo, testHttp) } }
    }

    @Test
    fun `search expands artist and album hits, and download fetches the part with download=1`(@TempDir dir: File) {
        FakeServer(FakePlex()::handle).use { server ->
            val account = runBlocking { PlexClient.connect(server.address, "plex-tok", testInfo, testHttp) }
            val client = MusicSources.client(account, "plex-tok", testInfo, testHttp)
            val found = runBlocking { client.search("blue") }
            // "blue" hits Blue Moon (100) by title, Blue Band (10) through allLeaves giving 101
            // and 102, and Blue Album (20) giving 101 and 102 again. Each track is expected once,
            // in first-seen order.
            assertEquals(listOf("100", "101", "102"), found.map { it.id })
            val moon = found.first()
            assertEquals("Crooner", moon.artist)
            assertEquals(200.0, moon.duration)
            assertEquals("m4a", moon.fileExtension)
            // The thumbnail path is expected to travel as the "url" query parameter of the artwork
            // URL.
            assertEquals("/library/metadata/30/thumb/1", moon.artworkUrl?.queryParameter("url"))

            val file = runBlocking { client.download(moon, dir) }
            assertEquals("Blue Moon.m4a", file.name)
            assertArrayEquals(audioBytes("100"), file.readBytes())
        }
    }

    @Test
    fun `search fails over to an alternate address when the home one is unreachable`() {
        // Binds a free local port and closes the socket at once, so connections to that port are
        // refused.
        val deadPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        FakeServer(FakePlex()::handle).use { server ->
            val account = SourceAccount(
                kind = SourceKind.PLEX, name = "Attic", baseUrl = "http://127.0.0.1:$deadPort/".toHttpUrl(),
                alternateUrls = listOf(server.base.toHttpUrl()),
            )
            val client = MusicSources.client(account, "plex-tok", testInfo, testHttp)
            // The base URL is refused, so the result can only come from the alternate URL pointing
            // at the fake.
            assertEquals(listOf("101"), runBlocking { client.search("intro") }.map { it.id })
        }
        val alone = MusicSources.client(
            SourceAccount(SourceKind.PLEX, "Attic", "http://127.0.0.1:$deadPort/".toHttpUrl()), "plex-tok", testInfo, testHttp,
        )
        // With no alternate URL, the refused connection is expected as Unreachable.
        assertThrows<SourceError.Unreachable> { runBlocking { alone.search("intro") } }
    }
}
