package biz.evvifen.riffalong.catalog

import android.content.Context
import android.content.SharedPreferences
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongTitle
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

object SuggestedTabs {
    // Tabs picked from a catalog suggestion, keyed by the song's "artist|title",
    // so a later lookup that only has the song can find them. Entries expire
    // after a day.
    private lateinit var prefs: SharedPreferences
    /**
     * 86,400,000 ms.
     */
    private const val DAY = 24 * 3_600_000L

    /**
     * Must run before remember or take, or the lateinit prefs access throws.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("catalog", Context.MODE_PRIVATE)
    }

    // Video labels are stripped from the title; both parts keep only lowercased letters and digits.
    fun match(artist: String?, title: String): String =
        "${(artist ?: "").cleanText()}|${SongTitle.removingVideoLabels(title).cleanText()}"

    fun remember(suggestion: Catalog.Suggestion) {
        val now = System.currentTimeMillis()
        // Expired entries are pruned on every write. Duplicates for one song are kept; take uses
        // the newest.
        val kept = load().filter { now - it.at < DAY } +
            Entry(match(suggestion.artist, suggestion.title), suggestion.tabUrl, suggestion.players, now)
        save(kept)
    }

    // Consumes the latest unexpired entry for the song, if any.
    fun take(song: Song): Catalog.RecommendedTab? {
        val key = match(song.artist, song.title)
        val now = System.currentTimeMillis()
        val all = load().toMutableList()
        // The list is in append order, so the last match is the most recent.
        val index = all.indexOfLast { it.match == key && now - it.at < DAY }
        if (index < 0) return null
        val match = all.removeAt(index)
        // Saving the removal makes each remembered suggestion usable once.
        save(all)
        return Catalog.RecommendedTab(match.url, match.players)
    }

    @Serializable private data class Entry(val match: String, val url: String, val players: Int, val at: Long)

    private fun load(): List<Entry> {
        val raw = prefs.getString("suggestedTabs", null) ?: return emptyList()
        /**
         * Unparseable stored JSON counts as no entries; the next save overwrites it.
         */
        return runCatching { Api.json.decodeFromString(ListSerializer(Entry.serializer()), raw) }.getOrNull() ?: emptyList()
    }

    private fun save(entries: List<Entry>) {
        prefs.edit().putString("suggestedTabs", Api.json.encodeToString(ListSerializer(Entry.serializer()), entries)).apply()
    }

    /**
     * Spaces and punctuation are dropped, so "AC/DC" becomes "acdc".
     */
    private fun String.cleanText(): String = lowercase().filter { it.isLetterOrDigit() }
}
