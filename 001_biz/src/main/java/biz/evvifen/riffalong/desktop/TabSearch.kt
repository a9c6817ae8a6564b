package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Pure rules for helping the user find a tab source. */
internal object TabSearch {
    /** Ultimate Guitar's public search URL for the prepared `Artist Song` query. */
    fun url(song: Song): String = "${System.getProperty("riffalong.tabs") ?: "https://www.ultimate-guitar.com"}/search.php".toHttpUrl().newBuilder()
        .addQueryParameter("search_type", "title")
        .addQueryParameter("type", "500")
        .addQueryParameter("value", query(song.title, song.artist))
        .build()
        .toString()

    /** Remove bracketed titles, primary-title suffixes, and featured artists. */
    fun query(title: String, artist: String?): String {
        // Example: "Artist - Song (Live) feat. Guest | Extra" becomes "Artist - Song", then
        // "Artist Song".
        val primary = title
            .replace(Regex("""\s*[(\[][^)\]]*[)\]]"""), "")
            .split(" | ").first()
            .replace(Regex("""\s+(ft\.?|feat\.?|featuring)\s.*$""", RegexOption.IGNORE_CASE), "")
        val parts = primary.split(" - ")
        // When the title holds " - ", its first part is used as the artist and the artist argument
        // is ignored.
        return if (parts.size >= 2) (parts[0] + " " + parts.drop(1).joinToString(" - ")).trim()
            else primary.trim().let { if (artist.isNullOrEmpty()) it else "$artist $it" }
    }

    /** Sign-in is not navigation away from the notation session. */
    fun staysInBrowser(url: String): Boolean {
        // These schemes carry no host and stay in the page.
        val scheme = url.substringBefore(':').lowercase(Locale.ROOT)
        if (scheme == "blob" || scheme == "data" || scheme == "about") return true
        // Unparsable or non-http(s) URLs count as navigation away.
        val target = url.toHttpUrlOrNull() ?: return false
        val host = target.host.lowercase(Locale.ROOT)
        return when {
            // The player's bundled page is local.
            System.getProperty("riffalong.data") != null && host == "127.0.0.1" -> true
            // Subdomains of these match too.
            within(host, "ultimate-guitar.com") || within(host, "ultimate-guitar.net") -> true
            // Exact hosts only; subdomains do not match.
            host in setOf("accounts.google.com", "accounts.youtube.com", "appleid.apple.com") -> true
            // Only the explicit Facebook authentication and in-page consent pages
            // are session hosts; ordinary share/redirect URLs remain navigations.
            host in setOf("www.facebook.com", "m.facebook.com", "facebook.com") ->
                target.encodedPath.lowercase(Locale.ROOT).let { path ->
                    path.startsWith("/login") || path.startsWith("/dialog/") ||
                        path.startsWith("/checkpoint") || path.startsWith("/recover") ||
                        path.startsWith("/two_step_verification") ||
                        path.startsWith("/auth") || path.startsWith("/privacy/consent") ||
                        path.startsWith("/cookie/consent") || Regex("""^/v\d+(\.\d+)?/dialog/""").containsMatchIn(path)
                }
            else -> false
        }
    }

    /**
     * The leading dot keeps "notultimate-guitar.com" from matching.
     */
    private fun within(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")
}
