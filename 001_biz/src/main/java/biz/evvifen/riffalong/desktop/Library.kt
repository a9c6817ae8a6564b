package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.practice.getLearnedFraction
import biz.evvifen.riffalong.practice.getOpenTrickySections
import biz.evvifen.riffalong.separation.SongPreparer

/** Compares titles and names without regard to case. */
private val collator: java.text.Collator =
    java.text.Collator.getInstance().apply { strength = java.text.Collator.SECONDARY }

private fun sorted(songs: List<Song>, sort: Sort): List<Song> {
    // Whether any practice progress has been recorded for the song.
    fun started(song: Song): Boolean = (song.getLearnedFraction() ?: 0.0) > 0.0

    return when (sort) {
        // Songs without a date take Instant.MIN and sink to the end.
        Sort.RecentlyAdded -> songs.sortedByDescending { it.addedAt ?: java.time.Instant.MIN }
        // Never-played songs sink to the end, newest-added first among themselves.
        Sort.RecentlyPlayed ->
            songs.sortedWith(
                compareByDescending<Song> { it.lastPlayedAt ?: java.time.Instant.MIN }
                    .thenByDescending { it.addedAt ?: java.time.Instant.MIN },
            )
        Sort.Title -> songs.sortedWith { a, b -> collator.compare(a.title, b.title) }
        // A missing artist compares as an empty string.
        Sort.Artist ->
            songs.sortedWith(
                Comparator<Song> { a, b -> collator.compare(a.artist ?: "", b.artist ?: "") }
                    .then(Comparator { a, b -> collator.compare(a.title, b.title) }),
            )
        // Most unfinished trouble spots first; songs being learned above untouched ones; then
        // the least-progressed; untracked songs last; ties A–Z.
        Sort.NeedsPractice ->
            songs.sortedWith(
                compareByDescending<Song> { it.getOpenTrickySections().size }
                    .thenByDescending { if (started(it)) 1 else 0 }
                    .thenBy { it.getLearnedFraction() ?: 1.0 }
                    .then { a, b -> collator.compare(a.title, b.title) },
            )
    }
}

/**
 * The line shown for a song while it is being prepared, or about its missing tab; null when
 * there is nothing to say.
 */
private fun statusText(song: Song, status: SongPreparer.Status?): String? = when {
    // A preparer status takes precedence over the song's own prepared flags.
    status is SongPreparer.Status.Queued -> "Getting ready…"
    // The fraction is truncated, so 0.999 shows "99%".
    status is SongPreparer.Status.Running -> "Getting ready… ${(status.fraction * 100).toInt()}%"
    status is SongPreparer.Status.Failed -> "Couldn't get ready"
    // A prepared song only mentions a missing tab.
    song.stemsReady || song.isVideo -> if (song.tabFileName == null) "No tab yet" else null
    else -> "Getting ready…"
}

/**
 * The shelf as labelled sections. Without grouping everything is one unlabelled section in the
 * chosen order; with it, songs are binned under their (trimmed) artist/album/genre tag — songs
 * missing the tag go under an `Unknown …` section — and the sort orders each section's songs.
 * Sections go by name, the unknown section last.
 */
private fun sections(songs: List<Song>, grouping: Grouping, sort: Sort): List<SongSection> {
    val field: (Song) -> String? = when (grouping) {
            // Returns from the whole function, so an empty shelf yields no sections rather than
            // one empty section.
            Grouping.Songs ->
                return if (songs.isEmpty()) emptyList() else listOf(SongSection(null, sorted(songs, sort)))
            Grouping.Artists -> { s -> s.artist }
            Grouping.Albums -> { s -> s.album }
            Grouping.Genres -> { s -> s.genre }
        }
    // Drops the label's last character to make it singular, so a label "Albums" would give
    // "Unknown Album".
    val unknown = "Unknown ${grouping.label.dropLast(1)}"
    // Blank or whitespace-only tags also land in the unknown section, and tags differing only by
    // surrounding spaces share one section.
    val groups = songs.groupBy { field(it)?.trim()?.takeIf(String::isNotEmpty) ?: unknown }
    return groups
        .keys
        .sortedWith(Comparator { a, b -> if (a == unknown) 1 else if (b == unknown) -1 else collator.compare(a, b) })
        .map { header -> SongSection(header, sorted(groups.getValue(header), sort)) }
}
