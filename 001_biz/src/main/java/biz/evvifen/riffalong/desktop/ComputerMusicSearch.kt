/*
 * Finds songs stored on this computer and turns files into FoundSong results. computerMusicSearch
 * picks the provider: a folder search over the data folder when the riffalong.data property is
 * set, SpotlightMusicSearch on a Mac, otherwise a folder search over home and OneDrive folders.
 * found builds a result from a file and its tags, best ranks and caps matches, and
 * musicOnThisComputer reduces a provider's full listing to distinct artist and title pairs.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.sources.FoundSong
import biz.evvifen.riffalong.sources.SongSearchProvider
import java.io.File
import java.text.Normalizer

private const val LIMIT = 25
internal const val SHORTEST_SONG = 30.0

// Extensions of protected files that can't be split.
internal val PROTECTED = setOf("m4p")

// Strips accents and lowercases, for matching regardless of diacritics and case.
internal fun fold(text: String) =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

/**
 * Empty or all-space queries give an empty list, since blank pieces are dropped.
 */
internal fun foldedWords(query: String) =
    fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }

internal fun found(
    file: File,
    title: String?,
    artist: String?,
    album: String?,
    duration: Double?,
): FoundSong {
    val origin: FoundSong.Origin = if (file.extension.lowercase() in PROTECTED)
        FoundSong.Origin.Unavailable("Apple Music songs are protected, so Riffalong can't split them")
    else FoundSong.Origin.File(file.toURI().toString())
    val home = System.getProperty("user.home")
    // A blank title falls back to the file name without a leading track number, so "03 -
    // My_Song.mp3" gives "My Song"; the last text reads like "MP3 · ~/Music".
    return FoundSong(
        "file/${file.path}",
        title?.takeIf { it.isNotBlank() }
            ?: file.nameWithoutExtension.replace(Regex("^\\d{1,3}[ ._-]+"), "").replace('_', ' '),
        artist?.takeIf { it.isNotBlank() },
        album?.takeIf { it.isNotBlank() },
        duration,
        null,
        "${file.extension.uppercase()} · ${(file.parent ?: "").replaceFirst(home, "~")}",
        origin,
    )
}

// Songs whose titles contain the most query words first, then alphabetically.
internal fun List<FoundSong>.best(query: String): List<FoundSong> {
    val words = foldedWords(query)
    // Matching is by substring, so "love" also counts for "Lovely"; ties sort by folded title, and
    // at most 25 are kept.
    return sortedWith(
        compareByDescending<FoundSong> { song -> words.count { it in fold(song.title) } }
            .thenBy { fold(it.title) },
    ).take(LIMIT)
}

fun musicOnThisComputer(dataFolder: File, limit: Int): List<Pair<String, String>> {
    val songs = when (val search = computerMusicSearch(dataFolder)) {
        is SpotlightMusicSearch -> search.everything()
        is FolderMusicSearch -> search.everything(limit)
        else -> emptyList()
    }
    // Songs without an artist are dropped, and pairs equal after folding, such as "Café" and
    // "cafe", keep only the first.
    return songs
        .mapNotNull { song -> song.artist?.trim()?.let { it to song.title.trim() } }
        .distinctBy { (artist, title) -> "${fold(artist)}|${fold(title)}" }
        .take(limit)
}

fun computerMusicSearch(dataFolder: File): SongSearchProvider {
    val home = File(System.getProperty("user.home"))
    if (System.getProperty("riffalong.data") != null)
        return FolderMusicSearch(
            listOf(File(dataFolder, "Music")),
            File(dataFolder, "Songs"),
            if (isMac) "Music on this Mac" else "Music on this PC",
        )
    if (isMac) return SpotlightMusicSearch(home, dataFolder)
    // The usual folders in the home folder, and their OneDrive copies if OneDrive is set up.
    val oneDrive = System.getenv("OneDrive")?.let(::File)
    val places = listOf("Music", "Downloads", "Desktop", "Documents")
    return FolderMusicSearch(
        places.map { File(home, it) } + places.mapNotNull { place -> oneDrive?.let { File(it, place) } },
        dataFolder,
    )
}
