// Stands in for the iTunes Search API (GET /search) over the music folder: every file is a song on
// sale, priced by its length in the country's currency, whose store link is a page here that says
// it is a stand-in, and whose artwork is the album picture beside the file.
package biz.evvifen.riffalong.stubs.server

import java.util.Currency
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The iTunes Search stand-in at [base] over [music]. */
class ITunes(private val music: MusicFolder, private val base: String) {

    fun handle(call: Call): Answer {
        val segments = call.path.split('/').filter { it.isNotEmpty() }
        return when {
            call.path == "/search" -> search(call.query)
            segments.size == 2 && segments[0] == "song" ->
                music.tracks.firstOrNull { "${it.key}" == segments[1] }
                    ?.let { html(it.title, "<p>${escape(it.title)} by ${escape(it.artist ?: "an unknown artist")}.</p><p>This is a stand-in for the iTunes Store page: nothing is sold here.</p>") }
                    ?: throw Refusal(404, "no such song")
            // The art's last segment names a size ("100x100bb.jpg"); every size is the one picture.
            segments.size == 3 && segments[0] == "art" ->
                music.tracks.firstOrNull { "${it.key}" == segments[1] }?.cover?.let { file(call, it) }
                    ?: throw Refusal(404, "no picture")
            else -> throw Refusal(404, "no such page")
        }
    }

    private fun search(q: Map<String, String>): Answer {
        val term = q["term"] ?: throw Refusal(400, "term is missing")
        val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val country = (q["country"] ?: "US").uppercase()
        val currency = runCatching { Currency.getInstance(Locale("", country)) }.getOrNull()
            ?: Currency.getInstance("USD")
        // Only songs are for sale here.
        val found = if (q["entity"] != null && q["entity"] != "song") emptyList() else music.search(term).take(limit)
        return json(buildJsonObject {
            put("resultCount", found.size)
            putJsonArray("results") {
                for (track in found) add(buildJsonObject {
                    put("wrapperType", "track")
                    put("kind", "song")
                    put("trackId", track.key)
                    put("trackName", track.title)
                    track.artist?.let { put("artistName", it) }
                    track.album?.let { put("collectionName", it) }
                    track.genre?.let { put("primaryGenreName", it) }
                    track.year?.let { put("releaseDate", "$it-01-01T12:00:00Z") }
                    track.number?.let { put("trackNumber", it) }
                    track.duration?.let { put("trackTimeMillis", (it * 1000).toLong()) }
                    put("trackViewUrl", "$base/song/${track.key}")
                    if (track.cover != null) put("artworkUrl100", "$base/art/${track.key}/100x100bb.jpg")
                    put("trackPrice", price(track, currency))
                    put("currency", currency.currencyCode)
                    put("country", country)
                })
            }
        })
    }

    /** 0.99 of the currency (99 in one without cents), or 1.29 for a song over six minutes. */
    private fun price(track: Track, currency: Currency): Double {
        val cents = if ((track.duration ?: 0.0) > 360) 129 else 99
        return if (currency.defaultFractionDigits == 0) cents.toDouble() else cents / 100.0
    }
}
