package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.sources.FoundSong
import biz.evvifen.riffalong.sources.SongSearchProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Searches this Mac's own music through Spotlight (`mdfind`), reading title, artist, album
 * and duration from the attributes Spotlight has indexed.
 *
 * Only audio-typed files with an audio extension are kept. Files under [excluding], in the
 * Trash, or inside `~/Library` (other than iCloud's `Mobile Documents`) are skipped.
 */
class SpotlightMusicSearch(
    /** The folder Spotlight searches under (`-onlyin`). */
    private val home: File,
    /** A folder whose files are never returned. */
    private val excluding: File,
) : SongSearchProvider {

    override val id: String = "device"
    override val name = "Music on this Mac"
    override val symbol = "music.note"

    /**
     * Cancelling the coroutine interrupts the blocking `waitFor` and `join`.
     */
    override suspend fun search(query: String): List<FoundSong> = runInterruptible(Dispatchers.IO) {
        val terms = foldedTerms(query)
        if (terms.isEmpty()) return@runInterruptible emptyList()

        // `-0` ends each record with NUL rather than newline, so paths containing newlines stay
        // whole. `parse` splits on that NUL.
        val command = listOf(MDFIND, "-0", "-onlyin", home.path) +
            ATTRIBUTES.flatMap { listOf("-attr", it) } +
            spotlightQuery(terms)
        // Both `DesktopState.AUDIO` and `PROTECTED` extensions are kept here.
        val hits = parse(runForOutput(command, SEARCH_TIMEOUT_SECONDS))
            .filter { it.file.extension.lowercase() in DesktopState.AUDIO + PROTECTED && isTheirs(it.file) }
            // Tracks shorter than 30 seconds are dropped; an unknown duration is kept.
            .filter { it.duration == null || it.duration >= MIN_DURATION_SECONDS }

        hits.map { found(it.file, it.title, it.artist, it.album, it.duration) }.best(query)
    }

    /** Every audio file Spotlight has indexed under [home], unranked. */
    fun everything(): List<FoundSong> =
        parse(runForOutput(
            listOf(MDFIND, "-0", "-onlyin", home.path) +
                ATTRIBUTES.flatMap { listOf("-attr", it) } +
                spotlightQuery(emptyList()),
            EVERYTHING_TIMEOUT_SECONDS,
        ))
            .filter {
                it.file.extension.lowercase() in DesktopState.AUDIO && isTheirs(it.file) &&
                    (it.duration == null || it.duration >= MIN_DURATION_SECONDS)
            }
            .map { found(it.file, it.title, it.artist, it.album, it.duration) }

    /**
     * Whether [file] counts as the user's own music: not under [excluding], not in the Trash,
     * and not inside `~/Library` unless it is in `Mobile Documents`.
     */
    private fun isTheirs(file: File): Boolean {
        val path = file.path
        // The separator is appended so that a sibling folder sharing the prefix, such as
        // `excluding` plus `2`, is not excluded.
        if (path.startsWith(excluding.path + File.separator) || path.contains("/.Trash/")) return false
        val library = File(home, "Library").path + File.separator
        return !path.startsWith(library) || path.startsWith(library + "Mobile Documents" + File.separator)
    }

    /** Duration in seconds, from `kMDItemDurationSeconds`. */
    data class Hit(
        val file: File,
        val title: String?,
        val artist: String?,
        val album: String?,
        val duration: Double?,
    )

    companion object {
        private const val SEARCH_TIMEOUT_SECONDS = 3L
        private const val EVERYTHING_TIMEOUT_SECONDS = 30L
        private const val MIN_DURATION_SECONDS = 30.0

        private val MDFIND = "/usr/bin/mdfind"

        private val ATTRIBUTES = listOf(
            "kMDItemTitle", "kMDItemAuthors", "kMDItemAlbum", "kMDItemDurationSeconds",
        )

        /**
         * One `mdfind` record: the path, then `key = value` for each of [ATTRIBUTES], separated
         * by three spaces.
         *
         * DOT_MATCHES_ALL lets a value that spans several lines still match.
         */
        private val RECORD = Regex(
            "^(.*?)   " +
                ATTRIBUTES[0] + " = (.*?)   " +
                ATTRIBUTES[1] + " = (.*?)   " +
                ATTRIBUTES[2] + " = (.*?)   " +
                ATTRIBUTES[3] + " = (.*)$",
            RegexOption.DOT_MATCHES_ALL,
        )

        /**
         * Blank or whitespace-only input gives an empty list, and `search` then returns no
         * results.
         */
        private fun foldedTerms(query: String) =
            query.trim().split(Regex("\\s+")).filter(String::isNotEmpty)

        /**
         * Audio files only, with every term required to appear (case- and diacritic-insensitive)
         * in the display name, title, authors or album.
         */
        fun spotlightQuery(terms: List<String>): String {
            // Backslashes are escaped first. Otherwise the backslashes added for `"`, `*` and `?`
            // would be doubled again.
            fun escaped(term: String) = term
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("*", "\\*")
                .replace("?", "\\?")

            // The `cd` suffix makes the match case- and diacritic-insensitive. With no terms, only
            // the audio-type clause remains, which matches every audio file.
            val clauses = listOf("""kMDItemContentTypeTree == "public.audio"""") + terms.map { term ->
                val t = escaped(term)
                """(kMDItemDisplayName == "*$t*"cd || """ +
                    """kMDItemTitle == "*$t*"cd || """ +
                    """kMDItemAuthors == "*$t*"cd || """ +
                    """kMDItemAlbum == "*$t*"cd)"""
            }
            // Joining with `&&` means every term must match at least one of the four attributes.
            return clauses.joinToString(" && ")
        }

        fun parse(output: String): List<Hit> = output
            .split('\u0000')
            .mapNotNull { record ->
                val (path, title, authors, album, duration) =
                    RECORD.matchEntire(record.trimStart('\n'))?.destructured
                        ?: return@mapNotNull null
                Hit(
                    file = File(path),
                    title = value(title),
                    artist = firstAuthor(authors),
                    album = value(album),
                    duration = value(duration)?.toDoubleOrNull(),
                )
            }

        /** Spotlight's `(null)` marker and blank values become null. */
        private fun value(raw: String): String? =
            raw.trim().takeIf { it != "(null)" && it.isNotEmpty() }

        /**
         * `kMDItemAuthors` prints as a parenthesised list, one quoted author per line:
         *
         *      (
         *          "Ludwig van Beethoven",
         *          "Wolfgang Amadeus Mozart"
         *      )
         *
         * of which the first author is returned, with `\Uxxxx`, `\"` and `\\` escapes decoded.
         *
         * Anything not in that list form falls back to [value].
         */
        private fun firstAuthor(raw: String): String? {
            val v = raw.trim().takeIf { it.startsWith("(") } ?: return value(raw)
            // Line 0 is `(`; the first author is on line 1.
            val entry = v.lines().getOrNull(1)?.trim()?.trimEnd(',') ?: return value(raw)

            return entry
                .removeSurrounding("\"")
                .replace(Regex("""\\[Uu]([0-9a-fA-F]{4})""")) {
                    // For example, `\U00e9` becomes `é`. Only four hex digits are read, so only
                    // one UTF-16 unit is produced.
                    it.groupValues[1].toInt(16).toChar().toString()
                }
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .ifEmpty { null }
        }

        /** Runs [command] for at most [seconds], returning whatever it wrote to stdout. */
        private fun runForOutput(command: List<String>, seconds: Long): String {
            val process = ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                var output = ByteArray(0)
                val reader = thread(isDaemon = true) {
                    // stdout is drained on its own thread so that `mdfind` cannot stall on a full
                    // pipe while `waitFor` runs. If the read fails, the output stays empty.
                    output = runCatching { process.inputStream.readBytes() }.getOrDefault(output)
                }
                // On timeout, `destroy` ends the process, which closes its stdout and lets
                // `readBytes` return.
                process.waitFor(seconds, TimeUnit.SECONDS)
                process.destroy()
                // Wait only briefly for the reader to finish.
                reader.join(500)
                // Decoded with the platform default charset.
                return String(output)
            } finally {
                // Also runs when `start` succeeded but something later threw, so no `mdfind` is
                // left running.
                process.destroy()
            }
        }
    }
}
