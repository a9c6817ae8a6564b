// The one music folder the music-server stand-ins (Subsonic, Jellyfin, Emby, Plex), iTunes Search
// and YouTube serve: its audio files with what their tags say (read with ffprobe when it is
// installed, else guessed from "Artist - Title" file names and album folders), and the one
// account that may sign in to the music servers.
package biz.evvifen.riffalong.stubs.server

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** One audio file and what is known about it. [key] is its number, for Plex. */
class Track(
    val file: File,
    val title: String,
    val artist: String?,
    val album: String?,
    /** Seconds, when known. */
    val duration: Double?,
    val number: Int?,
    val genre: String?,
    val year: String?,
    val id: String,
) {
    var key = 0

    val suffix: String get() = file.extension.lowercase()

    /** The album's picture: a cover or folder image beside the file, if there is one. */
    val cover: File?
        get() = listOf("cover.jpg", "folder.jpg", "cover.png", "folder.png")
            .map { File(file.parentFile, it) }.firstOrNull { it.isFile }

    /** Everything a search matches against. */
    val words: List<String> get() = words(listOfNotNull(title, artist, album).joinToString(" "))
}

/** An album or an artist: a name, its tracks, an [id] and a Plex [key]. */
class Group(val id: String, val key: Int, val name: String, val tracks: List<Track>)

/** The audio files under [root], scanned once. */
class MusicFolder(val root: File) {
    val name: String = root.absoluteFile.normalize().name.ifEmpty { "Music" }
    val tracks: List<Track>
    val albums: List<Group>
    val artists: List<Group>

    init {
        require(root.isDirectory) { "$root is no folder" }
        tracks = root.walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO }
            .mapNotNull { read(it) }
            .sortedWith(compareBy({ it.artist.orEmpty().lowercase() }, { it.album.orEmpty().lowercase() }, { it.number ?: 0 }, { it.title.lowercase() }))
            .toList()
        tracks.forEachIndexed { i, track -> track.key = i + 1 }
        var next = tracks.size + 1
        albums = tracks.filter { it.album != null }.groupBy { it.artist to it.album!! }
            .map { (by, songs) -> Group(id("album", "${by.first}|${by.second}"), next++, by.second, songs) }
        artists = tracks.filter { it.artist != null }.groupBy { it.artist!! }
            .map { (artist, songs) -> Group(id("artist", artist), next++, artist, songs) }
    }

    fun track(id: String): Track? = tracks.firstOrNull { it.id == id }

    /** Tracks holding every word of [query] in their title, artist or album; all for a blank one. */
    fun search(query: String): List<Track> {
        val wanted = words(query)
        return tracks.filter { track -> wanted.all { word -> track.words.any { it.contains(word) } } }
    }

    /** Albums or artists whose name holds every word of [query]. */
    fun named(groups: List<Group>, query: String): List<Group> {
        val wanted = words(query)
        return groups.filter { group -> wanted.all { word -> words(group.name).any { it.contains(word) } } }
    }

    fun albumOf(track: Track): Group? = albums.firstOrNull { track in it.tracks }

    fun artistOf(track: Track): Group? = artists.firstOrNull { track in it.tracks }

    private fun read(file: File): Track? {
        val tags = probe(file)
        val tag = { name: String -> tags?.get(name)?.takeIf { it.isNotBlank() }?.trim() }
        // Without tags: "03 Artist - Title.mp3", in Artist/Album/ folders.
        val stem = file.nameWithoutExtension
        val number = Regex("""^(\d{1,3})[ .\-_]+""").find(stem)
        val bare = stem.removePrefix(number?.value.orEmpty())
        val named = bare.split(" - ", limit = 2)
        val folders = file.parentFile.relativeTo(root).path.split(File.separatorChar).filter { it.isNotEmpty() }
        return Track(
            file = file,
            title = tag("title") ?: named.last().trim().ifEmpty { stem },
            artist = tag("artist") ?: tag("album_artist") ?: named.takeIf { it.size == 2 }?.first()?.trim()
                ?: folders.getOrNull(folders.size - 2),
            album = tag("album") ?: folders.lastOrNull(),
            duration = tags?.get(DURATION)?.toDoubleOrNull(),
            number = tag("track")?.substringBefore('/')?.toIntOrNull() ?: number?.groupValues?.get(1)?.toIntOrNull(),
            genre = tag("genre"),
            year = (tag("date") ?: tag("year"))?.take(4),
            id = id("track", file.relativeTo(root).path),
        )
    }

    companion object {
        val AUDIO = setOf("mp3", "flac", "ogg", "oga", "opus", "m4a", "aac", "wav", "aif", "aiff")
        private const val DURATION = " duration"

        /** Whether ffprobe could be started; checked once. */
        private var ffprobe = true

        /** The file's tags (names lowercased) and its duration, or null without ffprobe. */
        private fun probe(file: File): Map<String, String>? {
            if (!ffprobe) return null
            val process = try {
                ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", file.path)
                    .redirectErrorStream(true).start()
            } catch (_: IOException) {
                ffprobe = false
                return null
            }
            val text = process.inputStream.bufferedReader().readText()
            process.waitFor(30, TimeUnit.SECONDS)
            val format = runCatching { Json.parseToJsonElement(text).jsonObject["format"]?.jsonObject }.getOrNull()
                ?: return null
            val tags = (format["tags"] as? JsonObject)?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.content?.let { k.lowercase() to it }
            }?.toMap().orEmpty()
            return tags + listOfNotNull(format.str("duration")?.let { DURATION to it })
        }

        /** A stable 32-digit id for a [kind] of thing named [name]. */
        fun id(kind: String, name: String): String =
            MessageDigest.getInstance("MD5").digest("$kind:$name".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}

/**
 * The one account the music servers know. Given on the command line it is kept in the data
 * folder; without one, the kept one is used, or one is made up (a random password) on first run.
 */
class Listener(val name: String, val password: String) {
    /** Its user id on Jellyfin and Emby. */
    val id: String get() = MusicFolder.id("user", name)

    companion object {
        fun load(data: File, name: String?, password: String?): Listener {
            val kept = File(data, "music-user.txt")
            val lines = if (name != null && password != null) listOf(name, password)
            else kept.takeIf { it.isFile }?.readLines()?.takeIf { it.size >= 2 }
                ?: listOf("listener", UUID.randomUUID().toString().take(8))
            kept.writeText(lines.take(2).joinToString("\n"))
            return Listener(lines[0], lines[1])
        }
    }
}
