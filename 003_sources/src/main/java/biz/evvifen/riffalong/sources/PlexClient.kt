package biz.evvifen.riffalong.sources

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.JsonObject
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

/**
 * Plex Media Server client.
 *
 * Tracks are identified by their Plex `ratingKey`; search expands the top
 * artist and album hits into their tracks.
 */
class PlexClient internal constructor(
    override val account: SourceAccount,
    private val token: String,
    private val info: ClientInfo,
    private val http: okhttp3.OkHttpClient,
    // Per-request timeout; failover attempts on earlier addresses use a shorter one.
    private val requestTimeout: Duration = 20.seconds,
) : MusicSourceClient {

    companion object {
        internal fun headers(info: ClientInfo): Map<String, String> = mapOf(
            "Accept" to "application/json",
            "X-Plex-Product" to JellyfinClient.headerSafe(info.clientName),
            "X-Plex-Version" to JellyfinClient.headerSafe(info.clientVersion),
            "X-Plex-Client-Identifier" to JellyfinClient.headerSafe(info.deviceId),
            "X-Plex-Device-Name" to JellyfinClient.headerSafe(info.deviceName),
        )

        suspend fun connect(
            address: String,
            token: String = "",
            info: ClientInfo,
            http: okhttp3.OkHttpClient = MusicSources.http,
            timeout: Duration = 20.seconds,
        ): SourceAccount {
            // Bare host defaults to Plex's port 32400.
            val withPort = if ("://" !in address && ":" !in address) "$address:32400" else address
            val base = SourceHTTP.normalize(withPort) ?: throw SourceError.BadAddress()
            // This provisional client exists only for the probe below.
            val client = PlexClient(SourceAccount(SourceKind.PLEX, base.host, base), token, info, http)
            // Probe the server root to verify the token and learn the server name.
            val root = client.get("/", timeout = timeout)
            val container = root.obj("MediaContainer") ?: throw SourceError.UnexpectedResponse()
            val name = container.string("friendlyName") ?: base.host
            return SourceAccount(
                kind = SourceKind.PLEX,
                name = SourceAccount.friendlyName(name, SourceKind.PLEX, base.host),
                baseUrl = base,
            )
        }
    }

    override suspend fun search(query: String, limit: Int): List<SourceTrack> =
        withReachableAddress { client ->
            fun hits(hubs: List<JsonObject>, type: String): List<JsonObject> =
                hubs.filter { it.string("type") == type }.flatMap { it.objects("Metadata") }

            // Hub search returns tracks, artists and albums in separate hubs.
            val searched = client.get(
                "/hubs/search",
                mapOf(
                    "query" to query,
                    "limit" to limit.toString(),
                    "includeCollections" to "0",
                ),
            )
            // A missing container or hub list yields an empty result, not an error.
            val hubs = searched.obj("MediaContainer")?.objects("Hub") ?: emptyList()
            val tracks = hits(hubs, "track").toMutableList()
            // Expand the top artist and album hits into their tracks through
            // this session's client.
            val albums = hits(hubs, "album").take(3)
            val artists = hits(hubs, "artist").take(2)
            // Artists (allLeaves, every track) are expanded before albums (children).
            for ((hit, childKey) in
                artists.map { it to "allLeaves" } + albums.map { it to "children" }) {
                // The limit is checked before each fetch, so expansion stops once enough rows are
                // collected. One fetch can overshoot, and take(limit) trims the excess. For
                // example, with limit 20 and 18 track hits, only the first artist is expanded.
                if (tracks.size >= limit) break
                // ratingKey may arrive as a string or an integer.
                val ratingKey = hit.stringOrInteger("ratingKey") ?: continue
                val fetched = client.get("/library/metadata/$ratingKey/$childKey")
                tracks += fetched.obj("MediaContainer")?.objects("Metadata") ?: emptyList()
            }
            // The same track can come from a track hit and an expanded container.
            val seen = mutableSetOf<String>()
            // track() drops non-track and incomplete items before deduplication. The first
            // occurrence wins, so direct track hits beat expanded copies.
            tracks
                .mapNotNull { client.track(it) }
                .filter { seen.add(it.id) }
                .take(limit)
        }

    override suspend fun download(
        track: SourceTrack,
        intoDirectory: File,
        progress: (Double) -> Unit,
    ) = FileDownloader.download(http, track, intoDirectory, progress)

    /** Run [body] against the account's home address, falling over to its
     *  recorded alternates on reachability errors. Earlier addresses get a
     *  short timeout, the last one the full `requestTimeout`. Other failures
     *  propagate as-is. */
    internal suspend fun <T> withReachableAddress(body: suspend (PlexClient) -> T): T {
        // The address list always holds at least the home address, so a failure throws the last
        // address's Unreachable error.
        var lastError: SourceError = SourceError.Unreachable(account.name)
        val addresses = listOf(account.baseUrl) + account.alternateUrls
        // Earlier addresses get 6 seconds so a dead home address fails over quickly; the last one
        // gets the full requestTimeout. Only SourceError.Unreachable moves on to the next address.
        // Any other error propagates from the first address that raises it.
        addresses.forEachIndexed { i, base ->
            val timeout = if (i < addresses.size - 1) 6.seconds else requestTimeout
            // url() builds from account.baseUrl, so swapping baseUrl in the copy sends every
            // request from this client to that address.
            val client = PlexClient(
                account.copy(baseUrl = base), token, info, http, requestTimeout = timeout,
            )
            try {
                return body(client)
            } catch (e: SourceError.Unreachable) {
                lastError = e
            }
        }
        throw lastError
    }

    /** A Plex track, or null if it lacks the minimum we need to grab it. */
    internal fun track(md: JsonObject): SourceTrack? {
        // Only track items can be grabbed.
        if (md.string("type") != "track") return null
        val ratingKey = md.stringOrInteger("ratingKey") ?: return null
        val title = md.string("title") ?: return null
        val media = md.objects("Media").firstOrNull() ?: return null
        val part = media.objects("Part").firstOrNull() ?: return null
        // The part key is the file's route; it is requested with download=1.
        val partKey = part.string("key") ?: return null

        // Album art is preferred, then the track's own, then the artist's.
        val thumb = md.string("parentThumb") ?: md.string("thumb") ?: md.string("grandparentThumb")
        // Prefer the per-track artist ("Original Title").
        val artist = md.string("originalTitle") ?: md.string("grandparentTitle")

        // Duration is milliseconds in Plex.
        val seconds = md.number("duration")?.let { it / 1000 }
        // The part's container wins over the media's. "mp4" maps to "m4a" so the saved file gets
        // an audio extension.
        val format = (part.string("container") ?: media.string("container"))?.lowercase()
            ?.let { if (it == "mp4") "m4a" else it }

        return SourceTrack(
            id = ratingKey,
            title = title,
            artist = artist,
            album = md.string("parentTitle"),
            duration = seconds,
            fileExtension = format,
            size = part.integer("size"),
            artworkUrl = thumb?.let {
                url(
                    "/photo/:/transcode",
                    mapOf("url" to it, "width" to "300", "height" to "300", "minSize" to "1"),
                )
            },
            downloadUrl = url(partKey, mapOf("download" to "1")),
        )
    }

    internal suspend fun get(
        path: String,
        query: Map<String, String> = emptyMap(),
        timeout: Duration? = null,
    ): JsonObject {
        val request = Request.Builder()
            .url(url(path, query))
            .headers(headers(info).toHeaders())
            .build()
        // An explicit timeout overrides this client's per-address timeout.
        return SourceHTTP.json(request, http, timeout ?: requestTimeout).asObject()
            ?: throw SourceError.UnexpectedResponse()
    }

    internal fun url(path: String, query: Map<String, String>): okhttp3.HttpUrl {
        val all = query.toMutableMap()
        // An empty token is left out of the query entirely.
        if (token.isNotEmpty()) all["X-Plex-Token"] = token
        // Every built URL, including the artwork and download URLs returned in tracks, carries the
        // token and client identity in its query.
        all["X-Plex-Client-Identifier"] = info.deviceId
        all["X-Plex-Product"] = info.clientName
        return SourceHTTP.url(account.baseUrl, path, all)
    }
}
