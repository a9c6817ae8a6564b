/*
 * Wraps one server client as a song search provider, naming it after its account and tagging every
 * result with that account's id.
 */
package biz.evvifen.riffalong.sources

/** Searches the library of one server account. */
class ServerSearchProvider(val client: MusicSourceClient) : SongSearchProvider {
    override val id: String get() = client.account.id.toString()
    override val name: String get() = client.account.name
    override val symbol: String get() = "server.rack"

    override suspend fun search(query: String): List<FoundSong> =
        client.search(query, limit = 25).map { FoundSong(it, client.account.id) }
}
