// Stands in for a Jellyfin server, or with `emby` an Emby server, over the music folder: sign-in by
// name (Users/AuthenticateByName), System/Info/Public, Items and Artists searches, the album
// picture, and the file (Jellyfin's Items/{id}/Download, Emby's Audio/{id}/stream). Issued access
// tokens are kept in the data folder, so they outlive a restart.
package biz.evvifen.riffalong.stubs.server

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The Jellyfin (or Emby) stand-in for [user] over [music]; tokens kept in [data]. */
class Jellyfin(private val music: MusicFolder, private val user: Listener, data: File, private val emby: Boolean) {
    private val tokens = Kept(File(data, if (emby) "emby-tokens.txt" else "jellyfin-tokens.txt"))
    private val serverId = MusicFolder.id(if (emby) "emby" else "jellyfin", music.root.absolutePath)

    fun handle(call: Call): Answer {
        val path = call.path.trimEnd('/')
        if (path == "/System/Info/Public") return json(buildJsonObject {
            put("ServerName", music.name)
            put("ProductName", if (emby) "Emby Server" else "Jellyfin Server")
            put("Version", "10.9.0")
            put("Id", serverId)
        })
        val segments = path.split('/').drop(1)
        // Pictures need no sign-in, so image loaders can fetch them by address alone.
        if (segments.size == 4 && segments[0] == "Items" && segments[2] == "Images" && segments[3] == "Primary") {
            return cover(segments[1])?.let { file(call, it) } ?: throw Refusal(404, "no picture")
        }
        val fields = Regex("""(\w+)="([^"]*)"""").findAll(call.header(if (emby) "X-Emby-Authorization" else "Authorization").orEmpty())
            .associate { it.groupValues[1] to it.groupValues[2] }
        if (path == "/Users/AuthenticateByName" && call.method == "POST") return signIn(call, fields)
        val token = fields["Token"] ?: call.header("X-Emby-Token") ?: call.query["api_key"]
        if (token == null || token !in tokens) throw Refusal(401, "sign in first")
        call.query["userId"]?.let { if (!it.equals(user.id, ignoreCase = true)) throw Refusal(404, "no such user") }
        return when {
            path == "/Items" -> items(songs(call.query), call.query)
            path == "/Artists" -> items(music.named(music.artists, call.query["searchTerm"].orEmpty()).map { artist(it) }, call.query)
            !emby && segments.size == 3 && segments[0] == "Items" && segments[2] == "Download" ->
                music.track(segments[1])?.let { file(call, it.file) } ?: throw Refusal(404, "no such item")
            emby && segments.size == 3 && segments[0] == "Audio" && segments[2] == "stream" ->
                music.track(segments[1])?.let { file(call, it.file) } ?: throw Refusal(404, "no such item")
            else -> throw Refusal(404, "no such page")
        }
    }

    /** Checks the name and password, and the client's header fields, and issues a token. */
    private fun signIn(call: Call, fields: Map<String, String>): Answer {
        listOf("Client", "Device", "DeviceId", "Version").firstOrNull { fields[it].isNullOrEmpty() }
            ?.let { throw Refusal(400, "the authorization header lacks $it") }
        val body = call.json()
        if (body.str("Username") != user.name || body.str("Pw") != user.password) throw Refusal(401, "wrong name or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens += token
        return json(buildJsonObject {
            put("AccessToken", token)
            put("ServerId", serverId)
            putJsonObject("User") { put("Id", user.id); put("Name", user.name); put("ServerId", serverId) }
        })
    }

    /** Audio items by search term or artist ids, in the folder's artist, album and track order. */
    private fun songs(q: Map<String, String>): List<JsonObject> {
        val types = q["IncludeItemTypes"]?.split(',')
        if (types != null && "Audio" !in types) return emptyList()
        val artists = q["ArtistIds"]?.split(',')?.toSet()
        val found = if (artists != null) music.artists.filter { it.id in artists }.flatMap { it.tracks }
        else music.search(q["searchTerm"].orEmpty())
        return found.map { item(it) }
    }

    private fun items(all: List<JsonObject>, q: Map<String, String>) = json(buildJsonObject {
        val start = q["StartIndex"]?.toIntOrNull() ?: 0
        val limit = q["Limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        putJsonArray("Items") { all.drop(start).take(limit).forEach { add(it) } }
        put("TotalRecordCount", all.size)
        put("StartIndex", start)
    })

    private fun item(track: Track) = buildJsonObject {
        put("Id", track.id)
        put("Name", track.title)
        put("Type", "Audio")
        put("MediaType", "Audio")
        put("Container", track.suffix)
        track.artist?.let { artist -> putJsonArray("Artists") { add(artist) }; put("AlbumArtist", artist) }
        track.album?.let { put("Album", it) }
        track.number?.let { put("IndexNumber", it) }
        track.year?.toIntOrNull()?.let { put("ProductionYear", it) }
        // A tick is 100 ns.
        track.duration?.let { put("RunTimeTicks", (it * 10_000_000).toLong()) }
        val album = music.albumOf(track)
        album?.let { put("AlbumId", it.id) }
        track.cover?.let { cover ->
            putJsonObject("ImageTags") { put("Primary", tag(cover)) }
            album?.let { put("AlbumPrimaryImageTag", tag(cover)) }
        }
        putJsonArray("MediaSources") {
            add(buildJsonObject {
                put("Id", track.id)
                put("Container", track.suffix)
                put("Size", track.file.length())
                put("Path", track.file.relativeTo(music.root).path)
            })
        }
    }

    private fun artist(group: Group) = buildJsonObject {
        put("Id", group.id)
        put("Name", group.name)
        put("Type", "MusicArtist")
    }

    /** A track's or an album's picture. */
    private fun cover(id: String): File? =
        music.track(id)?.cover ?: music.albums.firstOrNull { it.id == id }?.tracks?.firstNotNullOfOrNull { it.cover }

    /** Changes when the picture does. */
    private fun tag(cover: File) = MusicFolder.id("image", "${cover.path}@${cover.lastModified()}")
}

/** A set of strings kept one a line in [file]. */
class Kept(private val file: File) {
    private val values = if (file.isFile) file.readLines().filter { it.isNotEmpty() }.toMutableSet() else mutableSetOf()

    @Synchronized
    operator fun contains(value: String): Boolean = value in values

    @Synchronized
    operator fun plusAssign(value: String) {
        values += value
        file.writeText(values.joinToString("\n"))
    }
}
