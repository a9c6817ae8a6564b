/*
 * Holds the tutorial tour's step list and progress sentinels, finds the song the tour plays, and
 * imports the songs bundled under the APK's "tutorial" assets into the song library once.
 * addSongsIfNeeded reads each asset folder's song.json and skips songs the library already has. It
 * then has install build the folder in a cache staging directory and saves a Song record only when
 * install reports success. A Prefs flag, set after the loop, stops later calls from repeating the
 * import.
 */
package biz.evvifen.riffalong.tutorial

import android.content.Context

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.core.SyncPoint
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongLibrary

import java.io.File
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

object Tutorial {
    enum class Step {
        Play, MuteGuitar, Select, SlowDown, Tricky, Tracks, Sync;

        /**
         * True only for Tracks and Sync.
         */
        val inToolbar: Boolean
            get() = this == Tracks || this == Sync

        companion object {
            /**
             * Maps a stored index to a step by ordinal, so reordering the entries changes what
             * saved progress means; NOT_STARTED (-1) and FINISHED (1000) both fall outside the
             * seven entries and give null.
             */
            fun of(index: Int): Step? = entries.getOrNull(index)
        }
    }

    /** Tour progress. -1: not started. 1000: finished. */
    const val NOT_STARTED = -1
    const val FINISHED = 1000

    /** Id of the bundled song the tour uses. */
    const val SWING_LOW_ID = "7E5A1C00-0000-4000-8000-000000000001"

    /** Whether the id belongs to a song bundled with the app. */
    fun isBundled(id: String): Boolean = id.uppercase().startsWith("7E5A1C00-0000-4000-8000-00000000000")

    /**
     * An exact id match wins; the title and artist fallback also requires stemsReady.
     */
    fun swingLow(songs: List<Song>): Song? =
        songs.firstOrNull { it.id == SWING_LOW_ID }
            ?: songs.firstOrNull {
                it.title == "Swing Low" && it.artist == "Wild Blue Country" && it.stemsReady
            }

    @Serializable
    private data class Manifest(
        val id: String,
        val title: String,
        val artist: String,
        val album: String? = null,
        val genre: String? = null,
        val year: String? = null,
        val tabOffset: Double,
        val syncPoints: List<SyncPoint>? = null,
        val visibleTracks: List<Int>? = null,
        val credit: String? = null
    )

    /** Adds, once, every bundled tutorial song the library doesn't already have (same id, or same
     *  title and artist). */
    suspend fun addSongsIfNeeded(context: Context, library: SongLibrary) {
        if (Prefs.tutorialSongsAdded) return
        /**
         * Folders run in reverse name order; if the list is null, the method returns without
         * setting the flag, so the import is tried again on a later call.
         */
        val dirs = context.assets.list("tutorial")?.sortedDescending() ?: return
        for (dir in dirs) {
            // A missing or malformed manifest skips only that folder.
            val manifest = runCatching {
                val text =
                    context.assets.open("tutorial/$dir/song.json").bufferedReader().use { it.readText() }
                Song.json.decodeFromString(Manifest.serializer(), text)
            }.getOrNull() ?: continue
            // The upper-cased id is used for the duplicate check, the folder name and the saved
            // Song id.
            val id = manifest.id.uppercase()
            val have = library.songs.value.any {
                it.id == id || (it.title == manifest.title && it.artist == manifest.artist)
            }
            if (have) continue
            val target = File(library.root, id)
            // Copying and decoding run on the IO dispatcher; a failed install saves nothing, and
            // the loop moves on to the next folder.
            val ok = withContext(Dispatchers.IO) { install(context, "tutorial/$dir", target) }
            if (ok) {
                library.save(
                    Song(
                        id, manifest.title, "original.m4a", "tab.gp",
                        stemsReady = true, tabOffset = manifest.tabOffset,
                        visibleTracks = manifest.visibleTracks,
                        offsetSource = Song.OffsetSource.Manual,
                        syncPoints = manifest.syncPoints,
                        artist = manifest.artist,
                        album = manifest.album, genre = manifest.genre, year = manifest.year,
                        addedAt = Instant.now(),
                        credit = manifest.credit,
                    )
                )
            }
        }
        /**
         * Set even when some installs failed, so those folders are not tried again.
         */
        Prefs.tutorialSongsAdded = true
    }

    /** Build a complete, playable song folder from the APK assets in a staging dir, then move it
     *  into place. */
    private fun install(context: Context, asset: String, destination: File): Boolean {
        // A random name keeps each attempt in its own staging folder.
        val staging = File(context.cacheDir, "tutorial-${UUID.randomUUID()}")
        return try {
            File(staging, "stems").mkdirs()
            fun copy(name: String, to: File): Long =
                context.assets.open("$asset/$name").use { input -> to.outputStream().use { input.copyTo(it) } }
            copy("tab.gp", File(staging, "tab.gp"))
            copy("original.m4a", File(staging, "original.m4a"))
            AudioDecoder.decode(File(staging, "original.m4a"), File(staging, "decoded.wav"), false)
            // A stems folder that is missing or empty leaves the song with only the original track
            // decoded.
            val stems = context.assets.list("$asset/stems")?.filter { it.endsWith(".m4a") } ?: emptyList()
            for (stem in stems) {
                val m4a = File(staging, "stems/$stem")
                copy("stems/$stem", m4a)
                // Keep only the decoded WAV.
                AudioDecoder.decode(m4a, File(staging, "stems/${stem.removeSuffix(".m4a")}.wav"), true)
                m4a.delete()
            }
            // Any existing destination is removed first; the method returns the result of the
            // rename.
            destination.deleteRecursively()
            staging.renameTo(destination)
        } catch (_: Exception) {
            // Any exception from copying or decoding deletes the partial staging folder and
            // reports failure.
            staging.deleteRecursively()
            false
        }
    }
}
