package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.sources.FoundSong
import biz.evvifen.riffalong.sources.SongSearchProvider

import java.util.UUID

/**
 * Every already-added song as a [FoundSong]. Queries are split into folded words and a song
 * matches when its folded title, artist and album contain all of them, in any order.
 */
class LibrarySongSearch(private val songs: List<Song>) : SongSearchProvider {

    override val id = "library"

    override val name = "Already in Riffalong"

    override val symbol = "guitars"

    /**
     * Every song id must parse as a UUID, or the search throws.
     */
    override suspend fun search(query: String): List<FoundSong> {
        // If the query folds to no words, all() is true and every song matches.
        val words = foldedWords(query)
        return songs
            .filter { song ->
                val text = fold(listOfNotNull(song.title, song.artist, song.album).joinToString(" "))
                words.all { it in text }
            }
            .map { song ->
                FoundSong(
                    "library/${song.id}",
                    song.title,
                    song.artist,
                    song.album,
                    null,
                    song.artworkURL,
                    null,
                    FoundSong.Origin.Library(UUID.fromString(song.id)),
                )
            }
    }
}
