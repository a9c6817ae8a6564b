// Stands in for a Plex Media Server over the music folder (its root, hub search, an artist's or
// album's tracks, pictures and the files), and for plex.tv: PIN sign-in (the browser page it sends
// people to, app.plex.tv/auth, is served here too, and approving there signs the PIN in) and the
// account's resources, which list the Plex stand-in. The server takes the tokens plex.tv issued,
// or none at all, as a server does for devices on its own network.
package biz.evvifen.riffalong.stubs.server

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The Plex Media Server stand-in over [music]; [tokens] are those plex.tv issued. */
class PlexServer(private val music: MusicFolder, val tokens: Kept) {
    val machineIdentifier = MusicFolder.id("plex", music.root.absolutePath)

    fun handle(call: Call): Answer {
        val token = call.query["X-Plex-Token"] ?: call.header("X-Plex-Token")
        if (!token.isNullOrEmpty() && token !in tokens) throw Refusal(401, "that token isn't known here")
        val segments = call.path.split('/').filter { it.isNotEmpty() }
        val q = call.query
        return when {
            // The version is a fixed string and the root carries only these three attributes,
            // whereas a real Plex Media Server reports the version it actually runs along with
            // many more attributes.
            segments.isEmpty() -> container { put("friendlyName", music.name); put("machineIdentifier", machineIdentifier); put("version", "1.40.0") }
            call.path == "/hubs/search" -> {
                val query = q["query"] ?: throw Refusal(400, "query is missing")
                val limit = q["limit"]?.toIntOrNull() ?: 10
                container {
                    putJsonArray("Hub") {
                        add(hub("track", music.search(query).take(limit).map { track(it) }))
                        add(hub("album", music.named(music.albums, query).take(limit).map { album(it) }))
                        add(hub("artist", music.named(music.artists, query).take(limit).map { artist(it) }))
                    }
                }
            }
            segments.size == 4 && segments[0] == "library" && segments[1] == "metadata" && segments[3] in setOf("allLeaves", "children") -> {
                val key = segments[2].toIntOrNull()
                val album = music.albums.firstOrNull { it.key == key }
                val artist = music.artists.firstOrNull { it.key == key }
                val items = when {
                    album != null -> album.tracks.map { track(it) }
                    artist != null && segments[3] == "allLeaves" -> artist.tracks.map { track(it) }
                    // An artist's children are its albums.
                    artist != null -> music.albums.filter { it.tracks.any { t -> t in artist.tracks } }.map { album(it) }
                    else -> throw Refusal(404, "no such item")
                }
                container { put("size", items.size); put("Metadata", JsonArray(items)) }
            }
            segments.size >= 3 && segments[0] == "library" && segments[1] == "parts" ->
                music.tracks.firstOrNull { it.key == segments[2].toIntOrNull() }?.let { file(call, it.file) }
                    ?: throw Refusal(404, "no such part")
            // The named picture file is sent as it is, with any width, height or other resizing
            // parameters ignored, whereas a real server's photo transcoder scales the image to
            // what was asked.
            call.path == "/photo/:/transcode" -> picture(q["url"].orEmpty())?.let { file(call, it) } ?: throw Refusal(404, "no picture")
            segments.size == 5 && segments[3] == "thumb" -> picture(call.path)?.let { file(call, it) } ?: throw Refusal(404, "no picture")
            else -> throw Refusal(404, "no such page")
        }
    }

    private fun container(fill: JsonObjectBuilder.() -> Unit) =
        json(buildJsonObject { putJsonObject("MediaContainer", fill) })

    private fun hub(type: String, items: List<JsonObject>) = buildJsonObject {
        put("type", type)
        put("hubIdentifier", type)
        put("size", items.size)
        put("Metadata", JsonArray(items))
    }

    private fun track(track: Track) = buildJsonObject {
        val album = music.albumOf(track)
        val artist = music.artistOf(track)
        put("type", "track")
        put("ratingKey", "${track.key}")
        put("key", "/library/metadata/${track.key}")
        put("title", track.title)
        track.artist?.let { put("grandparentTitle", it) }
        track.album?.let { put("parentTitle", it) }
        artist?.let { put("grandparentRatingKey", "${it.key}") }
        album?.let { put("parentRatingKey", "${it.key}") }
        track.number?.let { put("index", it) }
        track.duration?.let { put("duration", (it * 1000).toLong()) }
        if (track.cover != null) {
            put("thumb", thumb(track.key))
            album?.let { put("parentThumb", thumb(it.key)) }
        }
        putJsonArray("Media") {
            add(buildJsonObject {
                put("container", track.suffix)
                track.duration?.let { put("duration", (it * 1000).toLong()) }
                putJsonArray("Part") {
                    add(buildJsonObject {
                        put("key", "/library/parts/${track.key}/1/file.${track.suffix}")
                        put("container", track.suffix)
                        put("size", track.file.length())
                        put("file", track.file.relativeTo(music.root).path)
                    })
                }
            })
        }
    }

    private fun album(group: Group) = buildJsonObject {
        put("type", "album")
        put("ratingKey", "${group.key}")
        put("title", group.name)
        group.tracks.first().artist?.let { put("parentTitle", it) }
        if (group.tracks.any { it.cover != null }) put("thumb", thumb(group.key))
    }

    private fun artist(group: Group) = buildJsonObject {
        put("type", "artist")
        put("ratingKey", "${group.key}")
        put("title", group.name)
    }

    private fun thumb(key: Int) = "/library/metadata/$key/thumb/1"

    /** The picture a thumb path names: its track's, or its album's or artist's first. */
    private fun picture(thumb: String): File? {
        val key = Regex("""/library/metadata/(\d+)/thumb/\d+""").matchEntire(thumb)?.groupValues?.get(1)?.toInt() ?: return null
        val tracks = music.tracks.filter { it.key == key } +
            (music.albums + music.artists).filter { it.key == key }.flatMap { it.tracks }
        return tracks.firstNotNullOfOrNull { it.cover }
    }
}

/**
 * The plex.tv stand-in at [base]. The account tokens it issues are those [server] (at
 * [serverAddress]) takes.
 */
class PlexTv(private val base: String, private val server: PlexServer, private val serverAddress: String, private val serverName: String) {
    private val tokens = server.tokens

    private class Pin(val id: Long, val code: String, val client: String, val product: String, val created: Instant) {
        @Volatile var token: String? = null
    }

    private val pins = ConcurrentHashMap<Long, Pin>()
    private val nextPin = AtomicLong(System.currentTimeMillis() / 1000)
    private val random = SecureRandom()

    fun handle(call: Call): Answer {
        val client = call.header("X-Plex-Client-Identifier") ?: call.query["X-Plex-Client-Identifier"]
        val segments = call.path.split('/').filter { it.isNotEmpty() }
        return when {
            call.method == "POST" && call.path == "/api/v2/pins" -> {
                if (client.isNullOrEmpty()) throw Refusal(400, "X-Plex-Client-Identifier is missing")
                // A strong code is long and meant for a link; a short one is typed in by hand.
                val length = if (call.query["strong"] == "true") 25 else 4
                val code = (1..length).map { CODE[random.nextInt(CODE.length)] }.joinToString("")
                val product = call.header("X-Plex-Product") ?: call.query["X-Plex-Product"] ?: "an app"
                val pin = Pin(nextPin.incrementAndGet(), code, client, product, Instant.now())
                pins[pin.id] = pin
                println("plex.tv: PIN ${pin.id} for $product waits for approval at $base/auth#?code=$code")
                json(pin(pin), 201)
            }
            call.method == "GET" && segments.size == 4 && call.path.startsWith("/api/v2/pins/") -> {
                val pin = pins[segments[3].toLongOrNull()]?.takeIf { it.client == client }
                    ?: throw Refusal(404, "no such PIN")
                json(pin(pin))
            }
            call.path == "/api/v2/resources" -> {
                val token = call.header("X-Plex-Token") ?: call.query["X-Plex-Token"]
                if (token == null || token !in tokens) throw Refusal(401, "sign in first")
                json(buildJsonArray { add(resource(token)) })
            }
            call.path == "/auth" -> html("Sign in", AUTH_PAGE)
            call.method == "POST" && call.path == "/auth/approve" -> approve(call.form()["code"].orEmpty())
            else -> throw Refusal(404, "no such page")
        }
    }

    /** Signs the PIN with [code] in to a new account token. */
    private fun approve(code: String): Answer {
        val pin = pins.values.firstOrNull { it.code == code && it.token == null && !expired(it) }
            ?: return html("Sign in", "<p>No PIN waits for that code.</p>", 404)
        val token = (1..20).map { CODE[random.nextInt(CODE.length)] }.joinToString("")
        tokens += token
        pin.token = token
        println("plex.tv: PIN ${pin.id} approved")
        return html("Signed in", "<p>${escape(pin.product)} is signed in to this plex.tv stand-in. You can close this page.</p>")
    }

    private fun expired(pin: Pin) = pin.created.plusSeconds(EXPIRES).isBefore(Instant.now())

    private fun pin(pin: Pin) = buildJsonObject {
        put("id", pin.id)
        put("code", pin.code)
        put("product", pin.product)
        put("clientIdentifier", pin.client)
        put("createdAt", pin.created.toString())
        put("expiresIn", maxOf(0L, EXPIRES - (Instant.now().epochSecond - pin.created.epochSecond)))
        put("authToken", pin.token)
    }

    private fun resource(token: String) = buildJsonObject {
        put("name", serverName)
        put("product", "Plex Media Server")
        put("provides", "server")
        put("clientIdentifier", server.machineIdentifier)
        put("owned", true)
        put("accessToken", token)
        putJsonArray("connections") {
            add(buildJsonObject {
                put("protocol", "http")
                put("address", "127.0.0.1")
                put("port", serverAddress.substringAfterLast(':').toInt())
                put("uri", serverAddress)
                put("local", true)
                put("relay", false)
            })
        }
    }

    private companion object {
        const val CODE = "abcdefghijklmnopqrstuvwxyz0123456789"
        const val EXPIRES = 1800L

        /** Reads the code from the page's fragment (`#?code=...`) and asks to approve it. */
        val AUTH_PAGE = """
            <p>This is a stand-in for the Plex sign-in page: no Plex account is involved.</p>
            <form method="post" action="auth/approve"><input type="hidden" name="code" id="code">
            <p id="what"></p><button type="submit">Approve</button></form>
            <script>
              var q = new URLSearchParams(location.hash.replace(/^#\??/, ''));
              document.getElementById('code').value = q.get('code') || '';
              document.getElementById('what').textContent = 'Let ' + (q.get('context[device][product]') || 'the app') +
                ' sign in with code ' + (q.get('code') || '(none)') + '?';
            </script>
        """.trimIndent()
    }
}
