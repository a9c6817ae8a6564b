package biz.evvifen.riffalong.sources

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Talks to any server that speaks the Subsonic protocol over its `/rest/` endpoints.
 *
 * Every call is a GET with JSON back and the same authentication parameters.
 */
class SubsonicClient(
    override val account: SourceAccount,
    private val password: String,
    private val info: ClientInfo,
    private val http: OkHttpClient,
) : MusicSourceClient {

    companion object {
        /**
         * Subsonic API version sent with every request.
         */
        const val API_VERSION = "1.16.1"

        /**
         * Prove the address and credentials by asking the server to ping itself.
         *
         * When the server refuses token authentication (codes 41 and 42),
         * connection falls back to the legacy password scheme.
         */
        suspend fun connect(
            address: String,
            username: String,
            password: String,
            info: ClientInfo,
            http: OkHttpClient = MusicSources.http,
        ): SourceAccount {
            val base = SourceHTTP.normalize(address) ?: throw SourceError.BadAddress()

            val account = SourceAccount(
                kind = SourceKind.SUBSONIC,
                name = base.host,
                baseUrl = base,
                username = username,
            )

            return try {
                val reply = SubsonicClient(account, password, info, http).call("ping")
                account.copy(name = serverName(reply, base.host))
            } catch (rejected: SubsonicFailure) {
                // Only 41 and 42 retry; 40 and 50 arrive as SignInFailed instead, and errors from
                // the second ping propagate.
                if (rejected.code == 41 || rejected.code == 42) {
                    // Retry with the legacy password scheme.
                    val legacy = account.copy(legacyAuth = true)
                    val reply = SubsonicClient(legacy, password, info, http).call("ping")
                    // The retried account keeps legacyAuth, so clients built from it use the
                    // scheme that worked.
                    legacy.copy(name = serverName(reply, base.host))
                } else {
                    throw rejected
                }
            }
        }

        /**
         * Servers that say what they are get to name themselves; the rest are
         * known by their host.
         */
        internal fun serverName(reply: JsonObject, host: String?): String {
            val fallback = host ?: "server"
            val type = reply.string("type").orEmpty()
            if (type.isEmpty()) return fallback
            // Type "x" on host h gives "X on h"; a missing or empty type gives the host alone, and
            // a null host gives "server".
            return "${type.replaceFirstChar { it.uppercase() }} on $fallback"
        }
    }

    /**
     * An error reported by the server in its reply.
     */
    class SubsonicFailure(val code: Int, message: String?) : Exception(message ?: "Subsonic error $code")

    override suspend fun search(query: String, limit: Int): List<SourceTrack> {
        /**
         * Zero artist and album counts ask for songs only; no searchResult3 gives an empty list.
         */
        val reply = call("search3", mapOf("query" to query, "songCount" to "$limit", "artistCount" to "0", "albumCount" to "0"))
        return reply.obj("searchResult3")?.objects("song").orEmpty().mapNotNull { track(it) }
    }

    override suspend fun download(
        track: SourceTrack,
        intoDirectory: File,
        progress: (Double) -> Unit,
    ): File = FileDownloader.download(http, track, intoDirectory, progress)

    internal fun track(song: JsonObject): SourceTrack? {
        // Ids may come as strings or integers; songs missing an id or title are dropped.
        val id = song.stringOrInteger("id") ?: return null
        val title = song.string("title") ?: return null
        // A video is not music.
        if (song.bool("isVideo") == true) return null

        val format = song.string("suffix")?.lowercase()
        val size = song.integer("size")

        return SourceTrack(
            id = id,
            title = title,
            artist = song.string("artist"),
            album = song.string("album"),
            duration = song.number("duration"),
            fileExtension = format,
            size = size,
            artworkUrl = song.string("coverArt")?.let { url("getCoverArt", mapOf("id" to it, "size" to "300")) },
            downloadUrl = url("download", mapOf("id" to id, "format" to "raw")),
        )
    }

    /**
     * Make a call, and turn both failure modes — the server says no, and the
     * server says something that is not Subsonic at all — into one error apiece.
     */
    internal suspend fun call(method: String, parameters: Map<String, String> = emptyMap()): JsonObject {
        val reply = SourceHTTP.json(Request.Builder().url(url(method, parameters)).build(), http)

        // Anything without a subsonic-response object is not a Subsonic reply.
        val subsonic = reply.asObject()
            ?.obj("subsonic-response")
            ?: throw SourceError.UnexpectedResponse()

        if (subsonic.string("status") != "ok") {
            val failure = subsonic.obj("error")
            // A failed status without an error object still throws, as code 0.
            val code = failure?.integer("code")?.toInt() ?: 0
            when (code) {
                40, 50 -> throw SourceError.SignInFailed()
                else -> throw SubsonicFailure(code, failure?.string("message"))
            }
        }
        return subsonic
    }

    internal fun url(method: String, parameters: Map<String, String>): HttpUrl {
        // Auth keys are written last, replacing any caller parameter of the same name.
        val all = parameters.toMutableMap()
        all["u"] = account.username.orEmpty()
        all["v"] = API_VERSION
        all["c"] = info.clientName
        all["f"] = "json"

        if (account.legacyAuth) {
            // The legacy scheme sends the password itself, hex-encoded behind "enc:", rather than
            // a salted token.
            all["p"] = "enc:" + hex(password.toByteArray())
        } else {
            // A fresh salt per URL, so each artwork and download link carries its own token; 12 of
            // a random UUID's 32 hex digits.
            val salt = UUID.randomUUID().toString().replace("-", "").take(12).lowercase()
            all["s"] = salt
            all["t"] = hex(MessageDigest.getInstance("MD5").digest("$password$salt".toByteArray()))
        }

        return SourceHTTP.url(account.baseUrl, "rest/$method.view", all)
    }

    /**
     * Two lowercase digits per byte; negative bytes format unsigned, so -1 becomes "ff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
