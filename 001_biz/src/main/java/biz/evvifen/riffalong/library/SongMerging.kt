package biz.evvifen.riffalong.library

import biz.evvifen.riffalong.practice.resettingPractice

/**
 * Merges a freshly imported song onto an existing song. The audio and its
 * now-current metadata always switch to the new copy, but anything the new copy
 * doesn't supply falls back to what the existing song had, and practice
 * progress survives when the tab's bar count is unchanged.
 *
 * The merged song keeps the old id but takes the new audio file name.
 */
fun Song.merging(incoming: Song, tabChanged: Boolean): Song {
    // The fresh file is the working copy's new reality; everything it doesn't
    // carry falls back to what the library already knew.
    var merged = copy(
        audioFileName = incoming.audioFileName,
        youtubeID = incoming.youtubeID ?: youtubeID,
    )
        .suggest(Song.Field.Title, incoming.title)
        .suggest(Song.Field.Artist, incoming.artist)
        .suggest(Song.Field.Album, incoming.album)
        .suggest(Song.Field.Genre, incoming.genre)

    // The incoming year and artwork win when present; otherwise the existing values stay.
    merged = merged.copy(
        year = incoming.year ?: year,
        artworkURL = incoming.artworkURL ?: artworkURL,
    )

    // With the tab unchanged, the tab file, track index and practice state carry over untouched.
    if (tabChanged) {
        // The stored track choice belonged to the old tab, and its kept original is deleted with
        // it, so both are cleared.
        merged = merged.copy(tabFileName = incoming.tabFileName, visibleTracks = null, originalTabFileName = null)
        // A new tab without a bar count, or with a different one than the old
        // tab, invalidates the saved practice state.
        val barCount = incoming.barCount
        // A missing bar count resets practice even when the old song also had none.
        if (barCount == null || barCount != this.barCount) {
            merged = merged.resettingPractice()
        }
    }
    return merged
}
