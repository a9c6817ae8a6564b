package biz.evvifen.riffalong.sources

/** Any way of looking up songs to match. */
interface SongSearchProvider {
    /**
     * ServerSearchProvider uses its account's id here.
     */
    val id: String
    val name: String
    val symbol: String
    suspend fun search(query: String): List<FoundSong>
}
