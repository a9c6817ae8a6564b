/*
 * Keeps a backup copy of each song's hand-made sync tuning and practice progress in
 * SharedPreferences, and writes it back onto songs that have lost it. songChanged gathers song ids
 * in a shared set and reschedules a single main-looper flush, so a burst of changes leads to one
 * write of each song's latest state. The flush turns each queued song into a Record under a key
 * derived from artist and title. restore reads that record back, checks that the tab file still
 * hashes the same, and fills in the sync half and the practice half separately.
 */
package biz.evvifen.riffalong.library

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import biz.evvifen.riffalong.core.SyncPoint
import biz.evvifen.riffalong.practice.TrickySection
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Duplicate of the local per-song sync + practice data, written to private
 * SharedPreferences. [restore] puts the tuning (manual sync points, offset,
 * visible tracks) and the practice progress (tricky sections, played bars,
 * learned state) back onto a song that has none of its own.
 *
 * Records are matched to songs by artist + title, and only trusted when the
 * tab's content hash matches.
 */
class Backup(context: Context, private val library: SongLibrary) {
    private val prefs = context.getSharedPreferences("backup", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Locked on every access, because songChanged callers and the flush on the main looper both
     * touch it.
     */
    private val pending = hashSetOf<String>()
    private val flush = Runnable { writePending() }

    /** Queues the song for a debounced write. */
    fun songChanged(id: String) {
        synchronized(pending) { pending.add(id) }
        // Dropping the queued flush before posting restarts the 3-second window: changes at 0 s
        // and 2 s give a single write at 5 s.
        main.removeCallbacks(flush)
        main.postDelayed(flush, 3000)
    }

    private fun writePending() {
        // Takes a snapshot and clears it under the lock, so ids added during the write go into the
        // next batch.
        val ids = synchronized(pending) { pending.toList().also { pending.clear() } }
        val edit = prefs.edit()
        for (id in ids) {
            // A skipped song keeps whatever entry it already had, because nothing is removed here.
            val song = library.song(id) ?: continue
            val record = record(song) ?: continue
            edit.putString(key(song), Song.json.encodeToString(Record.serializer(), record))
        }
        // apply commits every record of the batch together, off the calling thread.
        edit.apply()
    }

    private fun record(song: Song): Record? {
        val hash = tabHash(song) ?: return null
        // Automatic sync points are left out, so only hand-placed ones are saved and restored.
        val manual = song.syncPoints.orEmpty().filter { !it.isAutomatic }
        val tuned = manual.isNotEmpty() || song.offsetSource == Song.OffsetSource.Manual
        val practiced = !song.trickySections.isNullOrEmpty() || !song.playedBars.isNullOrEmpty() ||
                song.learnedAt != null
        // A song with nothing hand-made yields no record, so no entry is written for it.
        if (!tuned && !practiced) return null
        return Record(
            title = song.title,
            artist = song.artist,
            tabHash = hash,
            tabOffset = song.tabOffset,
            offsetSource = song.offsetSource,
            syncPoints = manual,
            visibleTracks = song.visibleTracks,
            trickySections = song.trickySections,
            playedBars = song.playedBars?.sorted(),
            barCount = song.barCount,
            learnedAt = song.learnedAt,
            gotItAskedAt = song.gotItAskedAt,
            savedAt = Instant.now(),
        )
    }

    /** Restores every song currently in the library. */
    fun restoreAll() {
        library.songs.value.forEach { restore(it.id) }
    }

    /** Restores the saved record for one song, if it matches and the song has no data of its own. */
    fun restore(id: String) {
        val song = library.song(id) ?: return
        val raw = prefs.getString(key(song), null) ?: return
        // Unreadable or incompatible JSON is treated as if no record existed.
        val record = runCatching { Song.json.decodeFromString(Record.serializer(), raw) }.getOrNull() ?: return
        // With a missing tab file the hash is null, which never equals the stored string, so
        // nothing is restored.
        if (tabHash(song) != record.tabHash) return // different tab content
        // Only null fields count as empty here, unlike the record side: an empty played-bar set on
        // the song still blocks the practice restore.
        val practiceEmpty = song.trickySections == null && song.playedBars == null &&
                song.learnedAt == null
        val practiceSaved = !record.trickySections.isNullOrEmpty() ||
                !record.playedBars.isNullOrEmpty() || record.learnedAt != null
        val syncEmpty = song.syncPoints.orEmpty().none { !it.isAutomatic } &&
                song.offsetSource != Song.OffsetSource.Manual
        val syncSaved = record.syncPoints.isNotEmpty() ||
                record.offsetSource == Song.OffsetSource.Manual
        // The two halves are independent: a song with manual sync points but no practice data gets
        // only its practice data back.
        val restorePractice = practiceEmpty && practiceSaved
        val restoreSync = syncEmpty && syncSaved
        if (!restorePractice && !restoreSync) return
        library.update(id) { s ->
            var r = s
            if (restoreSync) {
                r = r.copy(
                    tabOffset = record.tabOffset,
                    visibleTracks = record.visibleTracks,
                    offsetSource = record.offsetSource,
                    syncPoints = record.syncPoints.ifEmpty { null },
                )
            }
            if (restorePractice) {
                r = r.copy(
                    trickySections = record.trickySections,
                    playedBars = record.playedBars?.toSet(),
                    barCount = record.barCount,
                    learnedAt = record.learnedAt,
                    gotItAskedAt = record.gotItAskedAt,
                )
            }
            r
        }
    }

    private fun key(song: Song): String {
        // Both parts are lowercased and trimmed, and a null artist becomes empty, so the key
        // hashes "|title".
        val raw = listOf(song.artist.orEmpty(), song.title)
            .joinToString("|") { it.lowercase().trim() }
        // Twelve digest bytes give 24 hex characters after the "song." prefix.
        return "song." + sha256(raw.toByteArray()).copyOf(12).hex()
    }

    private fun tabHash(song: Song): String? {
        // The original tab file is preferred when it is named, so the hash follows it rather than
        // the current tab file.
        val name = song.originalTabFileName ?: song.tabFileName ?: return null
        val file = File(library.folder(song), name)
        if (!file.exists()) return null
        // The whole file is read into memory, and sixteen digest bytes give 32 hex characters.
        return sha256(file.readBytes()).copyOf(16).hex()
    }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, so -1
     * gives "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /**
     * Fields with defaults may be missing from the stored JSON and still decode.
     */
    @Serializable
    data class Record(
        val title: String,
        val artist: String? = null,
        val tabHash: String,
        val tabOffset: Double,
        val offsetSource: Song.OffsetSource? = null,
        val syncPoints: List<SyncPoint>,
        val visibleTracks: List<Int>? = null,
        val trickySections: List<TrickySection>? = null,
        val playedBars: List<Int>? = null,
        val barCount: Int? = null,
        @Serializable(with = AppleDate::class) val learnedAt: Instant? = null,
        @Serializable(with = AppleDate::class) val gotItAskedAt: Instant? = null,
        @Serializable(with = AppleDate::class) val savedAt: Instant,
    )
}
