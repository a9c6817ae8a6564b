package biz.evvifen.riffalong.sync

import android.content.Context
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongBundle
import biz.evvifen.riffalong.library.SongLibrary
import biz.evvifen.riffalong.sync.native_.SongEntry
import biz.evvifen.riffalong.sync.native_.SongProvider

/**
 * Serves the offered songs to allowed peers, building each song's
 * bundle file on demand in the cache's outbox.
 */
internal class Provider(
    private val context: Context,
    private val library: SongLibrary,
    private val host: LibrarySyncHost,
    private val logLine: (String) -> Unit,
) : SongProvider {
    /** A catalog entry together with the library song it describes. */
    class Offered(val entry: SongEntry, val song: Song)

    private val lock = Any()
    /**
     * Bundle builds are serialized on their own lock, so a build running in the background never
     * delays catalog or permission checks held on lock.
     */
    private val building = Any()

    private var offered: Map<String, Offered> = emptyMap()
    private var order: List<SongEntry> = emptyList()
    private var allowed: Set<String> = emptySet()

    override fun log(line: String) = logLine(line)

    /** Replaces the offered songs; the catalog keeps their order. */
    fun setOffered(songs: List<Offered>) {
        synchronized(lock) {
            // If two songs share an id, the map keeps the last one, while order still lists both
            // entries.
            this.offered = songs.associateBy { it.entry.songId }
            this.order = songs.map { it.entry }
        }
    }

    /** The peer ids that may pull songs. */
    fun setAllowed(ids: List<String>) {
        synchronized(lock) { this.allowed = ids.toSet() }
    }

    override fun isAllowed(peer: String): Boolean = synchronized(lock) { peer in allowed }

    override fun catalog(): List<SongEntry> = synchronized(lock) { order }

    override fun songFile(songId: String): String? {
        // The entry is read under lock and the lock is then released; a setOffered during the
        // build does not change the song being written.
        val item = synchronized(lock) { offered[songId] } ?: return null
        return synchronized(building) {
            // One file per song version, keyed by the audio and tab
            // hashes; an existing file is reused as it is.
            val outbox = java.io.File(context.cacheDir, "SyncOutbox").apply { mkdirs() }
            // For example, audio hash "abcdef1234567890" and no tab hash give the key
            // "abcdef123456-none".
            val key = item.entry.audioHash.take(12) + "-" + (item.entry.tabHash ?: "none").take(12)
            val target = java.io.File(outbox, "$songId-$key.riffalong")
            if (target.exists()) return@synchronized target.path
            // The bundle is written under a staged name and then renamed, so a half-written file
            // never has the target name; after a failure the next request builds it again.
            val tmp = java.io.File(outbox, "$songId-$key.staged")
            try {
                SongBundle.write(item.song, library, tmp, host.stems, host.createdBy)
                if (!tmp.renameTo(target)) throw java.io.IOException("Couldn't save the song file.")
                // Older versions of this song can't be served again —
                // sweep their files
                outbox.listFiles()
                    ?.filter { it.name != target.name && it.name.startsWith("$songId-") }
                    ?.forEach { it.delete() }
                target.path
            } catch (t: Throwable) {
                logLine("couldn't make a file of ${item.song.title}: $t")
                tmp.delete()
                null
            }
        }
    }
}
