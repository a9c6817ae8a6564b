/*
 * Tests the Jellyfin and Emby client against a fake that checks the same details a real server
 * would. FakeJellyfin.handle answers the public info call, rejects unknown paths with 404, checks
 * the MediaBrowser client header and then either signs in or checks the token before serving
 * searches and downloads. The tests sign in through JellyfinClient.connect, build a client with
 * MusicSources.client from the resulting account and token, and assert search order, limits, track
 * fields and downloaded bytes. A last test pins down how sign-in refusals and missing endpoints
 * map to SourceError types.
 */
package biz.evvifen.riffalong.sources

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A Jellyfin (or, with [emby], Emby) server with one user, ana/pw, whose token is "tok-ana". */
private class FakeJellyfin(private val emby: Boolean = false, private val rejectStatus: Int = 401) {
    /**
     * Artist ids to names; "Blue Band" matches the query "blue" and "Other Artist" does not.
     */
    private val artists = mapOf("a1" to "Blue Band", "a2" to "Other Artist")
    private val songs = listOf(
        song("s1", "Blue Moon", "a2", "Nights", 1),
        song("s2", "Intro", "a1", "Debut", 1),
        song("s3", "Blue Sky", "a1", "Debut", 2),
    )

    /**
     * RunTimeTicks of 1,800,000,000 is asserted to come out as 180 seconds, ten million ticks per
     * second.
     */
    private fun song(id: String, name: String, artist: String, album: String, index: Int) = Json.parseToJsonElement(
        """{"Id":"$id","Name":"$name","ArtistId":"$artist","Artists":["${artists[artist]}"],"Album":"$album",
           "IndexNumber":$index,"RunTimeTicks":1800000000,"ImageTags":{"Primary":"tag-$id"},
           "MediaSources":[{"Container":"mpeg","Size":200000}]}""",
    ).jsonObject

    /**
     * Pulls key="value" pairs out of a header, so `MediaBrowser Client="Riffalong",
     * Token="tok-ana"` gives {Client=Riffalong, Token=tok-ana}.
     */
    private fun fields(header: String?) = Regex("""(\w+)="([^"]*)"""").findAll(header.orEmpty())
        .associate { it.groupValues[1] to it.groupValues[2] }

    private fun items(list: List<JsonObject>) = Reply.json(buildJsonObject { put("Items", JsonArray(list)) })

    /**
     * The checks run in a fixed order: public info, then 404 for unknown paths, 400 for a bad
     * client header, sign-in, 401 for a wrong token, and finally the routes.
     */
    fun handle(req: Seen): Reply {
        // Public: no client header needed.
        if (req.path == "/System/Info/Public") return Reply.json("""{"ServerName":"Den","Version":"10.9"}""")
        // Downloads differ by dialect: Emby streams from /Audio/{id}/stream, Jellyfin serves
        // /Items/{id}/Download.
        val known = req.path in setOf("/Users/AuthenticateByName", "/Artists", "/Items") ||
            req.path.matches(Regex(if (emby) "/Audio/[^/]+/stream" else "/Items/[^/]+/Download"))
        // Any path outside this set, including one under a wrong base path, is a 404 before
        // credentials are looked at.
        if (!known) return Reply(404)
        val header = req.header(if (emby) "X-Emby-Authorization" else "Authorization")
        val auth = fields(header)
        // Every field must match testInfo, with the device name expected to arrive with a plain
        // apostrophe.
        if (header?.startsWith("MediaBrowser ") != true || auth["Client"] != "Riffalong" ||
            auth["DeviceId"] != "dev-1" || auth["Device"] != "Kitchen's Mac" || auth["Version"] != "2.0"
        ) return Reply(400)
        if (req.path == "/Users/AuthenticateByName") {
            val body = Json.parseToJsonElement(req.body).jsonObject
            // A wrong method or wrong credentials get `rejectStatus`, which lets a test try 401,
            // 400 and 500 as refusals.
            if (req.method != "POST" || body["Username"]?.jsonPrimitive?.content != "ana" ||
                body["Pw"]?.jsonPrimitive?.content != "pw"
            ) return Reply(rejectStatus)
            return Reply.json("""{"AccessToken":"tok-ana","User":{"Id":"u1","Name":"ana"}}""")
        }
        // Emby carries the token in its own header; Jellyfin expects it as the Token field of the
        // Authorization header.
        val token = if (emby) req.header("X-Emby-Token") else auth["Token"]
        if (token != "tok-ana") return Reply(401)
        val q = req.query
        // Limit and searchTerm are read with getValue, so a request missing them throws and comes
        // back as the fake's 500.
        return when (req.path) {
            "/Artists" -> items(
                artists.filterValues { it.contains(q.getValue("searchTerm"), true) && q["userId"] == "u1" }
                    .keys.map { buildJsonObject { put("Id", it) } }.take(q.getValue("Limit").toInt()),
            )
            "/Items" -> {
                if (q["userId"] != "u1" || q["IncludeItemTypes"] != "Audio" || q["Recursive"] != "true") return Reply(400)
                // An ArtistIds query takes precedence: it lists that artist's songs and ignores
                // searchTerm.
                val found = q["ArtistIds"]?.let { id -> songs.filter { it.string("ArtistId") == id } }
                    ?: songs.filter { it.string("Name")!!.contains(q.getValue("searchTerm"), true) }
                items(found.take(q.getValue("Limit").toInt()))
            }
            else -> if (emby && q["static"] != "true") Reply(400) else Reply(200, audioBytes(req.path.split('/')[2]))
        }
    }
}

class JellyfinClientTest {
    /**
     * Signs in as ana through the fake; `address` can be overridden to point at a path the fake
     * doesn't serve.
     */
    private fun signIn(server: FakeServer, password: String = "pw", kind: SourceKind = SourceKind.JELLYFIN, address: String = server.address) =
        runBlocking { JellyfinClient.connect(kind, address, "ana", password, testInfo, testHttp) }

    @Test
    fun `signs in by name, searches titles and artists, and downloads with the token`(@TempDir dir: File) {
        val fake = FakeJellyfin()
        FakeServer(fake::handle).use { server ->
            val connection = signIn(server)
            assertEquals("tok-ana", connection.token)
            // The account takes its name from ServerName in the public info, not from the user.
            assertEquals("Den", connection.account.name)
            assertEquals("u1", connection.account.userId)
            val client = MusicSources.client(connection.account, connection.token, testInfo, testHttp)

            // Title hits first, then the matching artist's songs, each song once.
            val found = runBlocking { client.search("blue") }
            // For "blue" the title hits are s1 Blue Moon and s3 Blue Sky; Blue Band (a1) then adds
            // s2 and s3, and the second s3 is dropped, giving s1, s3, s2.
            assertEquals(listOf("s1", "s3", "s2"), found.map { it.id })
            val moon = found.first()
            assertEquals("Other Artist", moon.artist)
            // The container "mpeg" is expected to become the extension "mp3".
            assertEquals("mp3", moon.fileExtension)
            assertEquals(180.0, moon.duration)
            assertEquals("/Items/s1/Images/Primary", moon.artworkUrl?.encodedPath)

            // Once the title hits fill the limit, no artist is asked for songs.
            server.seen.clear()
            // With limit 2 the two title hits already fill the result, so no ArtistIds request may
            // reach the server.
            assertEquals(listOf("s1", "s3"), runBlocking { client.search("blue", limit = 2) }.map { it.id })
            assertTrue(server.seen.none { "ArtistIds" in it.query })

            val file = runBlocking { client.download(moon, dir) }
            // The file is named from the title plus the extension.
            assertEquals("Blue Moon.mp3", file.name)
            assertArrayEquals(audioBytes("s1"), file.readBytes())
        }
    }

    @Test
    fun `Emby gets its own headers and the static stream path`(@TempDir dir: File) {
        FakeServer(FakeJellyfin(emby = true)::handle).use { server ->
            val connection = signIn(server, kind = SourceKind.EMBY)
            assertEquals(SourceKind.EMBY, connection.account.kind)
            val client = MusicSources.client(connection.account, connection.token, testInfo, testHttp)
            // "intro" matches only the title of s2 and no artist name, so there is exactly one
            // track.
            val track = runBlocking { client.search("intro") }.single()
            assertArrayEquals(audioBytes("s2"), runBlocking { client.download(track, dir) }.readBytes())
        }
    }

    @Test
    fun `a refused sign-in is SignInFailed, but a missing endpoint is a server error`() {
        // Whatever status the sign-in endpoint refuses with, 401, 400 or 500, the client is
        // expected to report SignInFailed.
        for (status in listOf(401, 400, 500)) {
            FakeServer(FakeJellyfin(rejectStatus = status)::handle).use { server ->
                assertThrows<SourceError.SignInFailed>("$status") { signIn(server, password = "nope") }
            }
        }
        FakeServer(FakeJellyfin()::handle).use { server ->
            val error = assertThrows<SourceError.Server> { signIn(server, address = "${server.address}/not-jellyfin") }
            assertEquals(404, error.status)
        }
    }
}
