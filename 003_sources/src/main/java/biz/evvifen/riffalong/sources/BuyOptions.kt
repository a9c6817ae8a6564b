package biz.evvifen.riffalong.sources

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Buy options for a track: a priced match from the iTunes Search API, plus Bandcamp and Amazon
 * search links as fallbacks.
 */
object BuyOptions {
    data class Offer(
        val store: Store,
        val title: String,
        val artist: String?,
        val price: String?,
        val artworkUrl: HttpUrl?,
        val url: HttpUrl,
    ) {
        enum class Store(val rawValue: String) { ITUNES("iTunes"), BANDCAMP("bandcamp"), AMAZON("amazon") }

        /**
         * Store prefix plus link, so the same URL under two stores gives different ids.
         */
        val id: String get() = "${store.rawValue}$url"
    }

    private val iTunesSearch = (System.getProperty("riffalong.itunes") ?: "https://itunes.apple.com").toHttpUrl()

    /**
     * Best iTunes track match for the query that has a store link and a positive price, or null.
     */
    suspend fun iTunes(query: String, country: String = Locale.getDefault().country.ifEmpty { "US" },
                       http: OkHttpClient = MusicSources.http): Offer? =
        iTunes(query, country, http, iTunesSearch)

    // Same lookup against the given base URL.
    internal suspend fun iTunes(
        query: String, country: String, http: OkHttpClient, base: HttpUrl,
    ): Offer? {
        val url = SourceHTTP.url(base, "search", mapOf(
            "term" to query, "media" to "music", "entity" to "song", "limit" to "5", "country" to country,
        ))
        // best-effort: failures degrade to no match, and cancellation propagates.
        val root = try {
            SourceHTTP.json(Request.Builder().url(url).build(), http)
        } catch (e: CancellationException) {
            // Rethrown before the catch-all so that coroutine cancellation does not become a null
            // result.
            throw e
        } catch (_: Exception) {
            return null
        }
        val rootObject = root.asObject() ?: return null
        // A missing price counts as 0.0, so results with no price or a zero price are skipped.
        val match = rootObject.objects("results").firstOrNull {
            it["trackViewUrl"] != null && (it.number("trackPrice") ?: 0.0) > 0.0
        } ?: return null
        val link = match.string("trackViewUrl")?.toHttpUrlOrNull() ?: return null
        val title = match.string("trackName") ?: return null
        val price = match.number("trackPrice")?.let { amount ->
            runCatching {
                NumberFormat.getCurrencyInstance().apply {
                    // The amount is formatted in the default locale using the result's currency;
                    // an unknown code makes the price an empty string rather than null.
                    currency = Currency.getInstance(match.string("currency") ?: "USD")
                }.format(amount)
            }.getOrDefault("")
        }
        // Asks for larger artwork by rewriting the size token; without the token the URL is kept
        // unchanged.
        val artwork = match.string("artworkUrl100")?.replace("100x100bb", "300x300bb")?.toHttpUrlOrNull()
        return Offer(Offer.Store.ITUNES, title, match.string("artistName"), price, artwork, link)
    }

    /** Search-page fallbacks on Bandcamp and Amazon, with no price. */
    fun searchLinks(query: String): List<Offer> {
        val q = percentEncodeAllButAlphanumerics(query)
        return listOf(
            Offer(Offer.Store.BANDCAMP, "Search Bandcamp", null, null, null,
                "https://bandcamp.com/search?q=$q&item_type=t".toHttpUrl()),
            Offer(Offer.Store.AMAZON, "Search Amazon Digital Music", null, null, null,
                "https://www.amazon.com/s?k=$q&i=digital-music".toHttpUrl()),
        )
    }

    // Keeps ASCII letters and digits, percent-encodes every other UTF-8 byte.
    private fun percentEncodeAllButAlphanumerics(text: String): String = StringBuilder().apply {
        for (b in text.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt().toChar()
            // Negative bytes are non-ASCII UTF-8 bytes, so only ASCII letters and digits pass
            // unencoded.
            if (b >= 0 && c.isLetterOrDigit()) {
                append(c)
            } else {
                // Masking gives the unsigned byte, e.g. "é" (C3 A9) becomes "%C3%A9" and a space
                // becomes "%20".
                append("%%%02X".format(b.toInt() and 0xff))
            }
        }
    }.toString()
}
