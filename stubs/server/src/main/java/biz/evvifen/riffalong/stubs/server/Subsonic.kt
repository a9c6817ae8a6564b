// Stands in for a Subsonic-protocol music server (its /rest/ API, JSON only) over the music folder:
// ping, search3, getCoverArt and download, signed in with a salted token (md5 of password + salt)
// or the password itself ("enc:" and hex, or plain).
package biz.evvifen.riffalong.stubs.server

import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The Subsonic stand-in for [user] over [music]. */
class Subsonic(private val music: MusicFolder, private val user: Listener) {

    /**
     * Answers are always JSON whatever f asks for, whereas a real Subsonic server answers in XML
     * unless f=json or jsonp is given.
     */
    fun handle(call: Call): Answer {
        if ("/rest/" !in call.path) throw Refusal(404, "no such page")
        val method = call.path.substringAfterLast('/').removeSuffix(".view")
        val q = call.query
        // v is only required, never compared, so no client gets the protocol-version errors 20 or
        // 30 a real server sends.
        listOf("u", "v", "c").firstOrNull { q[it] == null }?.let { return failure(10, "Required parameter is missing: $it") }
        if (!signedIn(q)) return failure(40, "Wrong username or password")
        return when (method) {
            "ping" -> reply()
            "search3" -> {
                val query = q["query"] ?: return failure(10, "Required parameter is missing: query")
                val count = q["songCount"]?.toIntOrNull() ?: 20
                val offset = q["songOffset"]?.toIntOrNull() ?: 0
                // Quotes around a query, as some clients send, don't count as words.
                val songs = music.search(query.trim('"')).drop(offset).take(count)
                // Only songs come back, whereas a real search3 also fills artist and album lists.
                reply("searchResult3" to buildJsonObject { putJsonArray("song") { songs.forEach { add(song(it)) } } })
            }
            "getCoverArt" -> music.track(q["id"].orEmpty())?.cover?.let { file(call, it) }
                ?: failure(70, "Cover art not found")
            "download" -> music.track(q["id"].orEmpty())?.let { file(call, it.file) }
                ?: failure(70, "Song not found")
            else -> failure(0, "$method isn't offered by this stand-in")
        }
    }

    /** A token is md5(password + salt) in hex; a password comes plain or as "enc:" and hex. */
    private fun signedIn(q: Map<String, String>): Boolean {
        if (q["u"] != user.name) return false
        val token = q["t"]
        val salt = q["s"]
        if (token != null && salt != null) return token.lowercase() == hex(MessageDigest.getInstance("MD5").digest((user.password + salt).toByteArray()))
        val password = q["p"] ?: return false
        return password == user.password || password == "enc:" + hex(user.password.toByteArray())
    }

    private fun song(track: Track) = buildJsonObject {
        put("id", track.id)
        put("isDir", false)
        put("isVideo", false)
        put("type", "music")
        put("title", track.title)
        track.artist?.let { put("artist", it) }
        track.album?.let { put("album", it) }
        music.albumOf(track)?.let { put("albumId", it.id); put("parent", it.id) }
        music.artistOf(track)?.let { put("artistId", it.id) }
        track.number?.let { put("track", it) }
        track.year?.toIntOrNull()?.let { put("year", it) }
        track.genre?.let { put("genre", it) }
        track.duration?.let { put("duration", it.toInt()) }
        track.cover?.let { put("coverArt", track.id) }
        put("size", track.file.length())
        put("suffix", track.suffix)
        put("contentType", contentType(track.file))
        put("path", track.file.relativeTo(music.root).path)
    }

    private fun envelope(status: String, vararg fields: Pair<String, JsonElement>) = json(buildJsonObject {
        putJsonObject("subsonic-response") {
            put("status", status)
            put("version", VERSION)
            put("type", "stand-in")
            fields.forEach { (k, v) -> put(k, v) }
        }
    })

    private fun reply(vararg fields: Pair<String, JsonElement>) = envelope("ok", *fields)

    private fun failure(code: Int, message: String) =
        envelope("failed", "error" to buildJsonObject { put("code", code); put("message", message) })

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        const val VERSION = "1.16.1"
    }
}
