package biz.evvifen.riffalong.library

import biz.evvifen.riffalong.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Looks up song metadata via the public iTunes Search API (no key, no auth).
 * Best-effort and failure-quiet: a network error, a bad response, or no
 * confident match all return null and the caller keeps whatever it has.
 */
object SongMetadata {
    /** One API result's metadata fields; any of the optional ones may be absent upstream. */
    data class Match(
        val title: String,
        val artist: String,
        val album: String?,
        val genre: String?,
        val year: String?,
        val artworkURL: String?,
    )

    /** Best match for the given title/artist, or null when nothing plausible comes back. */
    suspend fun lookup(title: String, artist: String?): Match? = withContext(Dispatchers.IO) {
        /**
         * The term is the artist then the title, joined by a space, or the title alone when artist
         * is null.
         */
        val url = "${System.getProperty("riffalong.itunes") ?: "https://itunes.apple.com"}/search".toHttpUrl().newBuilder()
            .addQueryParameter("term", listOfNotNull(artist, title).joinToString(" "))
            .addQueryParameter("media", "music")
            .addQueryParameter("entity", "song")
            .addQueryParameter("limit", "10")
            .build()
        /**
         * A network failure, a JSON parse failure or a response with no "results" array all end
         * the lookup with null.
         */
        val results = runCatching {
            Http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val root = Json.parseToJsonElement(response.body.string()).jsonObject
                root["results"]?.jsonArray?.map { it.jsonObject }
            }
        }.getOrNull() ?: return@withContext null

        // Only trust results whose track name (and artist, when given) matches the
        // request: the API fuzzy-matches.
        val wantedTitle = normalized(stripVersion(title))
        /**
         * An artist that normalizes to empty matches nothing; a title that normalizes to empty
         * matches every result with a non-empty title.
         */
        val wantedArtist = artist?.let { normalized(it) }
        /**
         * Containment runs both ways on normalized text, so "Hey Jude" matches "Hey Jude
         * (Remastered 2015)", which strips to "heyjude". Results without a track or artist name
         * are dropped.
         */
        val candidates = results.filter { result ->
            val resultTitle = result.str("trackName") ?: return@filter false
            val resultArtist = result.str("artistName") ?: return@filter false
            val t = normalized(stripVersion(resultTitle))
            val a = normalized(resultArtist)
            (t.isNotEmpty() && (t.contains(wantedTitle) || wantedTitle.contains(t))) &&
                (wantedArtist == null || (wantedArtist.isNotEmpty() &&
                    (a.contains(wantedArtist) || wantedArtist.contains(a))))
        }
        // Prefer studio album versions over singles/live cuts when several match.
        val avoid = listOf(
            "single", "live", "remix", "karaoke", "tribute",
            "instrumental", "cover", "acoustic", "demo", "anniversary",
        )
        /**
         * Avoid words match as substrings of the lowercased album plus track name; with no clean
         * candidate the API's first match is used.
         */
        val best = candidates.firstOrNull { result ->
            val collection = ((result.str("collectionName") ?: "") + " " + (result.str("trackName") ?: ""))
                .lowercase()
            avoid.none { it in collection }
        } ?: candidates.firstOrNull() ?: return@withContext null

        val name = best.str("trackName") ?: return@withContext null
        val by = best.str("artistName") ?: return@withContext null
        /**
         * A releaseDate of "1968-08-26T12:00:00Z" gives the year "1968".
         */
        Match(
            title = stripVersion(name),
            artist = by,
            album = best.str("collectionName")?.replace(" - Single", ""),
            genre = best.str("primaryGenreName"),
            year = best.str("releaseDate")?.take(4),
            // Ask for a larger rendition of the artwork by swapping the size token.
            artworkURL = best.str("artworkUrl100")?.replace("100x100bb", "600x600bb"),
        )
    }

    /** Strips "(Remastered 2011)"-style version tags so the bare track name matches. */
    internal fun stripVersion(title: String): String =
        title.replace(
            Regex("""\s*[(\[][^)\]]*(remaster|version|edit|mono|stereo|mix)[^)\]]*[)\]]""", RegexOption.IGNORE_CASE),
            "",
        ).trim()

    /**
     * Keeps only letters and digits, so "AC/DC" becomes "acdc".
     */
    fun normalized(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    internal fun JsonObject.str(key: String): String? =
        get(key)?.jsonPrimitive?.content
}
