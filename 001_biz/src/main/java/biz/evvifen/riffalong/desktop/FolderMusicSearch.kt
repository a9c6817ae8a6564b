package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.sources.FoundSong
import biz.evvifen.riffalong.sources.SongSearchProvider
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Searches what is already on the disk — the music files found under the given
 * roots, leaving out everything below [excluding].
 */
class FolderMusicSearch(
    private val roots: List<File>,
    private val excluding: File,
    override val name: String = "Music on this PC",
) : SongSearchProvider {
    override val id = "device"

    /** A music note. */
    override val symbol = "music.note"

    /** Every audio file under the roots, with its folded relative path to match against. */
    private val files: List<Pair<File, String>> by lazy { roots.flatMap { walk(it) } }

    /** At most 4 tag readers run at once. */
    private val tagReaders = Dispatchers.IO.limitedParallelism(4)

    override suspend fun search(query: String): List<FoundSong> {
        val words = foldedWords(query)
        // A query with no words returns nothing rather than every file.
        if (words.isEmpty()) return emptyList()

        // Every word has to appear in the file's folded relative path.
        val matched = runInterruptible(Dispatchers.IO) {
            // The first access to files runs the whole lazy walk here, on an IO thread that
            // cancelling the search can interrupt.
            files.filter { (_, search) -> words.all { word -> word in search } }
        }
        // Files whose own name holds more query words come first, and the stable sort keeps walk
        // order among ties; only the top 50 get their tags read.
        val candidates = matched.sortedBy { (file, _) -> -words.count { it in fold(file.name) } }
            .take(50).map { it.first }

        // Tags are read in parallel, but bounded by tagReaders.
        val read = coroutineScope { candidates.map { async(tagReaders) { tags(it) } }.awaitAll() }
        return read.filterNotNull().best(query)
    }

    /** Tagged songs with a known artist, up to [limit] of them. */
    fun everything(limit: Int): List<FoundSong> = buildList {
        for ((file, _) in files) {
            if (size >= limit) break
            if (file.extension.lowercase() in PROTECTED) continue
            val song = tags(file) ?: continue
            if (song.artist != null) add(song)
        }
    }

    private fun walk(root: File): List<Pair<File, String>> {
        if (!root.isDirectory) return emptyList()
        val found = mutableListOf<Pair<File, String>>()
        val excluded = excluding.toPath()

        // Symbolic links are not followed, and the walk goes at most 8 levels deep.
        Files.walkFileTree(
            root.toPath(),
            EnumSet.noneOf(FileVisitOption::class.java),
            8,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val folder = dir.fileName?.toString().orEmpty()
                    // Path.startsWith compares whole name elements, so a folder merely sharing a
                    // text prefix with excluded is still walked.
                    return if (dir.startsWith(excluded) || folder.startsWith(".") || folder in SKIPPED) {
                        FileVisitResult.SKIP_SUBTREE
                    } else FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val local = file.toFile()
                    if (local.extension.lowercase() in DesktopState.AUDIO + PROTECTED) {
                        found.add(local to fold(root.toPath().relativize(file).toString()))
                    }
                    // found belongs to one root, so the MOST_FILES cap applies per root and counts
                    // only audio files.
                    return if (found.size >= MOST_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                }
                // An unreadable file is passed over instead of ending the walk.
                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            },
        )
        return found
    }

    /** Reads duration and tags with ffprobe; files shorter than 30 seconds are left out. */
    private fun tags(file: File): FoundSong? {
        val json = runCatching {
            val process = ProcessBuilder(
                AudioDecoder.tool("ffprobe"),
                "-v", "error",
                "-show_entries", "format=duration:format_tags=title,artist,album",
                "-of", "json", file.path,
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // ffprobe is ended if it runs longer than 5 seconds, which also ends the read below.
            process.onExit().orTimeout(5, TimeUnit.SECONDS)
                .whenComplete { _, error -> if (error != null) process.destroyForcibly() }
            try {
                val out = process.inputStream.bufferedReader().use { it.readText() }
                // The output is read to its end before waiting, so a full pipe cannot stall ffprobe,
                // and the wait is capped at 5 seconds.
                process.waitFor(5, TimeUnit.SECONDS)
                Json.parseToJsonElement(out).jsonObject["format"]?.jsonObject
            } finally {
                process.outputStream.close()
                if (process.isAlive) process.destroyForcibly()
            }
        }.getOrNull()

        val duration = json?.get("duration")?.jsonPrimitive?.content?.toDoubleOrNull()
        // A file with no readable duration is kept; only a known duration under 30 seconds drops
        // it.
        if (duration != null && duration < SHORTEST_SONG) return null

        val tags = json?.get("tags")?.jsonObject.orEmpty()
            .entries.associate { it.key.lowercase() to it.value.jsonPrimitive.content }
        return found(
            file = file,
            title = tags["title"],
            artist = tags["artist"],
            album = tags["album"],
            duration = duration,
        )
    }

    companion object {
        // Folders that hold program files rather than music.
        val SKIPPED = setOf("node_modules", "AppData", "Library", "Application Data")
        private const val MOST_FILES = 100_000
    }
}
