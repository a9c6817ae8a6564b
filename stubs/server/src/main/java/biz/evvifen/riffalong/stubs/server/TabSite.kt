// Stands in for the tab site's search page (search.php?value=...): a plain page listing the tabs
// the backend stand-in's accounts chose for songs matching the words searched, with how many chose
// each.
package biz.evvifen.riffalong.stubs.server

/** The tab site stand-in, searching what [backend]'s accounts reported. */
class TabSite(private val backend: Backend) {

    fun handle(call: Call): Answer {
        if (call.path != "/search.php") throw Refusal(404, "no such page")
        val query = call.query["value"].orEmpty()
        val wanted = words(query)
        // Each chosen tab once, with its song and how many accounts chose it.
        val tabs = backend.accounts.flatMap { it.songs.values }
            .mapNotNull { song -> song.str("tab")?.let { Triple(it, song.str("artist").orEmpty(), song.str("title").orEmpty()) } }
            .filter { (_, artist, title) -> words("$artist $title").let { have -> wanted.all { w -> have.any { it.contains(w) } } } }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
        val list = tabs.joinToString("") { (tab, players) ->
            "<li><a href=\"${escape(tab.first)}\">${escape(tab.second)} - ${escape(tab.third)}</a> ($players)</li>"
        }
        return html(
            "Tabs for \u201c$query\u201d",
            "<p>This is a stand-in for the tab site's search.</p>" +
                if (tabs.isEmpty()) "<p>No tabs found.</p>" else "<ul>$list</ul>",
        )
    }
}
