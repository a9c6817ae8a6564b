package biz.evvifen.riffalong.library

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Look up metadata for songs whose metadata was not looked up yet. */
suspend fun SongLibrary.lookUpMissingMetadata() {
    // Null counts as not looked up yet, as false does.
    for (song in songs.value.filter { it.metadataLookedUp != true }) {
        val match = SongMetadata.lookup(song.title, song.artist)
        withContext(Dispatchers.Main) {
            update(song.id) {
                // Marked as looked up even when nothing matched, so a failed lookup is not
                // repeated.
                var s = it.copy(metadataLookedUp = true)
                if (match != null) {
                    // Save the found metadata as suggestions.
                    // Suggest the title only when it matches the current one.
                    if (SongMetadata.normalized(match.title) ==
                        SongMetadata.normalized(s.title)) s =
                        s.suggest(Song.Field.Title, match.title)
                    s = s
                        .suggest(Song.Field.Artist, match.artist)
                        .suggest(Song.Field.Album, match.album)
                        .suggest(Song.Field.Genre, match.genre)
                    // Year and artwork only fill empty fields; existing values are never
                    // overwritten.
                    if (s.year == null) s = s.copy(year = match.year)
                    if (s.artworkURL == null)
                        s = s.copy(artworkURL = match.artworkURL)
                }
                s
            }
        }
    }
}
