package biz.evvifen.riffalong.sources

import java.io.File
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to a Jellyfin (or Emby) server. The two differ only
 * in an authentication header and the direct stream path, so they share
 * this one client.
 */
class JellyfinClient(
    override val account: SourceAccount,
    private val token: String,
    private val info: ClientInfo,
    private val http: OkHttpClient,
) : MusicSourceClient {
    /**
     * A signed-in account and its access token.
     */
    data class Connection(val account: SourceAccount, val token: String) {
        // Keeps the token out of logs.
        override fun toString(): String = "Connection(account=$account)"
    }

    companion object {
        /**
         * Signs in to a server and returns a ready-to-use [Connection].
         *
         * @param kind which server family — Jellyfin or Emby. They
         *   authenticate identically and differ only in the auth header
         *   [authorize] builds and in the stream endpoint
         *   ([track]), so one client serves both.
         * @param address the server's base URL (`https://music.example`).
         * @param username the account to sign in as.
         * @param password sent once for signing in, never stored.
         * @param info device identity for the session.
         * @param http the shared client.
         * @throws SourceError.SignInFailed when the credentials are wrong.
         * @throws SourceError.BadAddress when [address] is not a valid address.
         */
        suspend fun connect(
            kind: SourceKind = SourceKind.JELLYFIN,
            address: String,
            username: String,
            password: String,
            info: ClientInfo,
            http: OkHttpClient = MusicSources.http,
        ): Connection {
            // An unusable address fails here, before any request is sent.
            val base = SourceHTTP.normalize(address) ?: throw SourceError.BadAddress()
            val body = buildJsonObject {
                put("Username", username)
                put("Pw", password)
            }
            val request = Request.Builder()
                .url(SourceHTTP.url(base, "Users/AuthenticateByName"))
                .headers(
                    authorize(
                        kind = kind,
                        token = null,
                        info = info,
                    ).toHeaders()
                )
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val reply = try {
                SourceHTTP.json(request, http)
            } catch (e: SourceError.Server) { // A rejected sign-in comes back as 400 or 500
                // Only 400 and 500 are reported as bad credentials; any other server status
                // propagates unchanged.
                if (e.status == 400 || e.status == 500) {
                    throw SourceError.SignInFailed()
                } else {
                    throw e
                }
            }
            val root = reply.asObject() ?: throw SourceError.UnexpectedResponse()
            val token = root.string("AccessToken") ?: throw SourceError.UnexpectedResponse()
            val user = root.obj("User") ?: throw SourceError.UnexpectedResponse()
            val userId = user.string("Id") ?: throw SourceError.UnexpectedResponse()

            // A friendlier name than the host, if the server will say
            var name = base.host
            val publicInfo = try {
                val req = Request.Builder().url(SourceHTTP.url(base, "System/Info/Public"))
                    .build()
                SourceHTTP.json(req, http).asObject()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure to fetch the public info just keeps the host as the name.
                null
            }
            // An empty ServerName is ignored, so the host stays.
            publicInfo?.string("ServerName")?.takeIf { it.isNotEmpty() }?.let { name = it }

            val account = SourceAccount(
                kind = kind,
                name = SourceAccount.friendlyName(name, kind, base.host),
                baseUrl = base,
                username =
                    username,
                userId = userId,
            )
            return Connection(account, token)
        }

        /**
         * Makes a name safe to send in an HTTP header.
         *
         * OkHttp enforces RFC 7230 and rejects any value (or header name) with
         * characters outside printable ASCII — so it throws "Unexpected char" when
         * constructing the headers, failing before any network call. A device name
         * with a curly apostrophe trips on it. Fold typographic
         * punctuation, strip diacritics, and drop the rest of any non-ASCII, plus the
         * `"` that delimits our quoted header fields so a hostile/odd name can't break
         * the frame.
         */
        internal fun headerSafe(value: String): String {
            // The curly apostrophe is swapped first because NFKD leaves U+2019 as it is, so the
            // ASCII filter below would drop it.
            var s = Normalizer.normalize(value.replace('\u2019', '\''), Normalizer.Form.NFKD)
            s = s.replace("\\p{M}+".toRegex(), "") // drop combining marks (é → e)
            return buildString {
                // Keeps only printable ASCII (0x20 to 0x7E) minus the double quote, so "Kitchen’s
                // “Phone”" becomes "Kitchen's Phone". A name made entirely of other characters
                // comes out empty.
                for (c in s) if (c.code in 0x20..0x7E && c != '"') append(c)
            }
        }

        /**
         * The Authorization header fields, given the token if signed in.
         */
        internal fun authorize(
            kind: SourceKind,
            token: String?,
            info: ClientInfo,
        ): Map<String, String> {
            val fields =
                buildList {
                    add("Client=\"${headerSafe(info.clientName)}\"")
                    add("Device=\"${headerSafe(info.deviceName)}\"")
                    add("DeviceId=\"${headerSafe(info.deviceId)}\"")
                    add("Version=\"${headerSafe(info.clientVersion)}\"")
                    // Unlike the other fields, the token goes in without passing through
                    // headerSafe.
                    if (token != null) add("Token=\"$token\"")
                }
            val value = "MediaBrowser ${fields.joinToString(", ")}"
            // Emby gets its own header names, plus the bare token; Jellyfin `Authorization`
            return if (kind == SourceKind.EMBY) {
                // Mutable because the bare token header is added only when signed in.
                mutableMapOf("X-Emby-Authorization" to value).apply {
                    if (token != null) put("X-Emby-Token", token)
                }
            } else {
                mapOf("Authorization" to value)
            }
        }
    }

    override suspend fun search(
        query: String,
        limit: Int,
    ): List<SourceTrack> =
        coroutineScope {
            // Songs whose title matches, and songs by an artist whose name matches, asked
            // at once — typing an artist should turn up that artist's music, not just
            // tracks with the word in the title.
            val byTitle = async { songs(mapOf("searchTerm" to query, "Limit" to limit.toString())) }
            val byArtist = async { matchingArtists(query) }
            val merged = byTitle.await().toMutableList()
            // Each artist is asked only for the room left. With limit 20 and 12 title hits, the
            // first artist may add at most 8.
            for (artistId in byArtist.await().take(3)) {
                // Checked before each artist query, so no request is made once the list is full.
                if (merged.size >= limit) break
                merged.addAll(
                    songs(
                        mapOf(
                            "ArtistIds" to artistId,
                            "SortBy" to "Album,ParentIndexNumber,IndexNumber",
                            "Limit" to (limit - merged.size).toString(),
                        ),
                    ),
                )
            }
            val seen = HashSet<String>()
            // Dedupe runs after mapping, so the first copy wins and title matches rank ahead of
            // artist songs. Items with no id or name are dropped before dedupe. Repeats can leave
            // the result short of limit.
            merged.mapNotNull { track(it) }.filter { seen.add(it.id) }
        }

    override suspend fun download(
        track: SourceTrack,
        intoDirectory: File,
        progress: (Double) -> Unit,
    ): File = FileDownloader.download(http, track, intoDirectory, progress)

    // -- Details

    internal suspend fun songs(parameters: Map<String, String>): List<JsonObject> {
        val query = parameters.toMutableMap()
        // These keys are set after copying, so they override any caller-supplied values.
        query["IncludeItemTypes"] = "Audio"
        query["Recursive"] = "true"
        // Carries each file's container and size
        query["Fields"] = "MediaSources"
        // So items carry their image tags, used for artwork
        query["EnableImages"] = "true"
        // The userId parameter is sent only when the account has one.
        account.userId?.let { query["userId"] = it }
        return get("Items", query)
    }

    /** ID's of artists whose name matches [query]. */
    internal suspend fun matchingArtists(query: String): List<String> {
        val parameters = mutableMapOf("searchTerm" to query, "Limit" to "3")
        account.userId?.let { parameters["userId"] = it }
        return get("Artists", parameters).mapNotNull { it.string("Id") }
    }

    private suspend fun get(
        path: String,
        query: Map<String, String>,
    ): List<JsonObject> {
        val request = Request.Builder()
            .url(SourceHTTP.url(account.baseUrl, path, query))
            .headers((authorize(account.kind, token, info)).toHeaders()).build()
        val envelope = SourceHTTP.json(request, http).asObject()
        // A reply that isn't an object, or that has no Items, gives an empty list rather than an
        // error.
        return envelope?.objects("Items") ?: emptyList()
    }

    /**
     * Maps a server item to a [SourceTrack], or null when it lacks an id or a name.
     */
    internal fun track(item: JsonObject): SourceTrack? {
        val id = item.string("Id") ?: return null
        val title = item.string("Name") ?: return null
        // Only the first media source is used, both for container and size.
        val source = item.objects("MediaSources").firstOrNull()
        // The first listed artist wins, else the album artist.
        val artist = item.strings("Artists").firstOrNull() ?: item.string("AlbumArtist")
        val ticks = item.number("RunTimeTicks")

        // Artwork: the track's own image tag when there is one, else the album's.
        val container = (source?.string("Container") ?: item.string("Container"))?.lowercase()
        val primaryTag = item.obj("ImageTags")?.string("Primary")
        val albumId = item.string("AlbumId")
        val albumTag = item.string("AlbumPrimaryImageTag")
        val artwork =
            when {
                // The track's own image is preferred; the tag is passed along with a 300-pixel
                // height cap.
                primaryTag != null ->
                    SourceHTTP.url(
                        account.baseUrl,
                        "Items/$id/Images/Primary",
                        mapOf("maxHeight" to "300", "tag" to primaryTag),
                    )
                albumId != null && albumTag != null ->
                    SourceHTTP.url(
                        account.baseUrl,
                        "Items/$albumId/Images/Primary",
                        mapOf("maxHeight" to "300", "tag" to albumTag),
                    )
                else -> null
            }

        return SourceTrack(
            id = id,
            title = title,
            artist = artist,
            album = item.string("Album"),
            duration = ticks?.let { it / 10_000_000 },
            fileExtension = container?.let { if (it == "mpeg") "mp3" else it },
            // File size, when the server gives it.
            size = source?.integer("Size"),
            artworkUrl = artwork,
            // Emby serves the stored file on its static stream path; Jellyfin on its
            // download path.
            downloadUrl =
                if (account.kind == SourceKind.EMBY) {
                    SourceHTTP.url(
                        account.baseUrl,
                        "Audio/$id/stream",
                        mapOf("static" to "true"),
                    )
                } else {
                    SourceHTTP.url(account.baseUrl, "Items/$id/Download")
                },
            downloadHeaders = authorize(account.kind, token, info),
        )
    }
}
