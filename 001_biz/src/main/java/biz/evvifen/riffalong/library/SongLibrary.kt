package biz.evvifen.riffalong.library

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import biz.evvifen.riffalong.catalog.Catalog
import biz.evvifen.riffalong.practice.resettingPractice
import biz.evvifen.riffalong.youtube.YouTubeLink
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SongLibrary(private val context: Context) {
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    val root: File = File(context.filesDir, "Songs")

    /** Told about every saved change. */
    var backup: Backup? = null

    init {
        // The list is filled from disk before the constructor returns, on the constructing thread.
        reload()
    }

    fun song(id: String): Song? = _songs.value.firstOrNull { it.id == id }

    fun folder(song: Song): File = File(root, song.id)
    fun audioFile(song: Song): File = File(folder(song), song.audioFileName)
    fun decodedFile(song: Song): File = File(folder(song), "decoded.wav")
    fun stemsFolder(song: Song): File = File(folder(song), "stems")
    fun tabFile(song: Song): File? = song.tabFileName?.let { File(folder(song), it) }
    fun analysisFile(song: Song): File = File(folder(song), ANALYSIS)
    fun wordsFile(song: Song): File = File(folder(song), WORDS)

    /// Stem WAVs keyed by file name without extension.
    fun stemFiles(song: Song): Map<String, File> =
        (stemsFolder(song).listFiles() ?: emptyArray())
            .filter { it.extension == "wav" }
            .associateBy { it.nameWithoutExtension }

    @Synchronized
    fun reload() {
        root.mkdirs()
        val loaded = (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { folder ->
                val file = File(folder, "song.json")
                // A missing or unreadable song.json drops that folder from the list; the folder
                // itself stays on disk.
                val song = runCatching { Song.json.decodeFromString(Song.serializer(), file.readText()) }
                    .getOrNull() ?: return@mapNotNull null
                var fixed = song
                var changed = false
                // Pull the artist out of the title where it can be split off.
                song.splittingArtistFromTitle()?.let { fixed = it; changed = true }
                // Strip video labels from titles the user hasn't edited.
                if (!fixed.isEdited(Song.Field.Title)) {
                    val withoutJunk = SongTitle.removingVideoLabels(fixed.title)
                    if (withoutJunk != fixed.title) {
                        fixed = fixed.copy(title = withoutJunk); changed = true
                    }
                }
                // Songs without `addedAt` take the folder's modification time.
                // Written back, so it happens once.
                if (fixed.addedAt == null) {
                    // lastModified gives 0 when the time can't be read, which yields the epoch
                    // start.
                    fixed = fixed.copy(addedAt = Instant.ofEpochMilli(folder.lastModified()))
                    changed = true
                }
                if (changed) {
                    // A failed repair just means we repair again next launch.
                    runCatching { write(fixed) }
                }
                fixed
            }
        _songs.value = loaded.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
    }

    /** Copies a picked file into a fresh song folder. */
    suspend fun importAudio(from: File, title: String? = null, artist: String? = null): Song =
        withContext(Dispatchers.IO) {
            // A file without an extension is stored as "original.audio".
            val ext = from.extension.lowercase().ifEmpty { "audio" }
            val song = Song(
                id = Song.newId(),
                title = (title ?: from.nameWithoutExtension).replace("_", " "),
                audioFileName = "original.$ext",
                artist = artist,
                addedAt = Instant.now()
            )
            val cleaned = clean(song)
            folder(cleaned).mkdirs()
            from.copyTo(audioFile(cleaned), overwrite = true)
            // save is synchronized, so running it on Main still serializes it with reload, update
            // and the list change in delete.
            withContext(Dispatchers.Main) { save(cleaned) }
            cleaned
        }

    /** Copies the content at a URI into a file in `directory`, named after its display name. */
    suspend fun copyToTemp(uri: Uri, directory: File): File = withContext(Dispatchers.IO) {
        // Without a display name the copy is called "audio"; an existing file of the same name is
        // overwritten.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "audio"
        directory.mkdirs()
        // Slashes are replaced so the display name cannot point outside `directory`.
        val out = File(directory, name.replace("/", "_"))
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Couldn't open that file.")
        stream.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        }
        out
    }

    /** Creates a song for a YouTube video, with no audio file of its own. */
    fun addVideo(link: YouTubeLink, details: YouTubeLink.Details): Song {
        // An empty audioFileName marks a song with no local recording; attachAudio checks for it
        // before deleting.
        var song = Song(
            id = Song.newId(),
            title = SongTitle.removingVideoLabels(details.title),
            audioFileName = "",
            youtubeID = link.videoID,
            artist = details.artist,
            addedAt = Instant.now()
        )
        // A " - " title carries its own artist, so the given one is dropped.
        if (song.title.contains(" - ")) song = song.copy(artist = null)
        // Keeps the song as built when no artist can be split from the title.
        song = song.splittingArtistFromTitle() ?: song
        folder(song).mkdirs()
        save(song)
        return song
    }

    /**
     * Strips video labels from the title and takes an artist written into it
     * apart into its own field.
     */
    private fun clean(song: Song): Song {
        // Applies the same title rules as addVideo to imported audio.
        val labelFree = song.copy(title = SongTitle.removingVideoLabels(song.title))
        // A " - " title carries its own artist, so the given one is dropped.
        val freeOfArtist = if (labelFree.title.contains(" - ")) labelFree.copy(artist = null) else labelFree
        return freeOfArtist.splittingArtistFromTitle() ?: freeOfArtist
    }

    /** Points an existing song at a local audio file, replacing any video link. */
    suspend fun attachAudio(from: File, song: Song): Song =
        withContext(Dispatchers.IO) {
            // Act on the stored copy rather than the snapshot handed in; a song
            // that's gone comes back unchanged.
            val current = song(song.id) ?: return@withContext song
            // Everything derived from the old recording goes with it.
            current.audioFileName.takeIf { it.isNotEmpty() }?.let { audioFile(current).delete() }
            // Cleared before the new file is copied, so no derived data from the old recording is
            // paired with the new one.
            decodedFile(current).delete()
            stemsFolder(current).deleteRecursively()
            analysisFile(current).delete()
            wordsFile(current).delete()
            val ext = from.extension.lowercase().ifEmpty { "audio" }
            val updated = current.copy(
                audioFileName = "original.$ext",
                stemsReady = false,
                tabOffset = 0.0,
                youtubeID = null,
                syncPoints = null
            )
            from.copyTo(audioFile(updated), overwrite = true)
            withContext(Dispatchers.Main) { save(updated) }
            updated
        }

    /** Writes edited tab data to the working tab file `tab.gp`. */
    fun saveEditedTab(data: ByteArray, song: Song): Song {
        // Work on the stored copy if there is one.
        var current = song(song.id) ?: song
        // With no tab there is nothing to edit; the song comes back as given and nothing is
        // written.
        val fileName = current.tabFileName ?: return song
        val folder = folder(current)
        // The first edit keeps a copy of the file it replaces, to revert to.
        if (current.originalTabFileName == null) {
            // The backup keeps the working file's extension, or "gp" if it has none: "tab.gpx"
            // becomes "tab.before-fixes.gpx".
            val backupName = "tab.before-fixes." + fileName.substringAfterLast('.', "gp")
            File(folder, fileName).copyTo(File(folder, backupName), overwrite = true)
            current = current.copy(originalTabFileName = backupName)
        }
        // Drop the previous working file unless it is the kept original.
        if (fileName != "tab.gp" && fileName != current.originalTabFileName) {
            File(folder, fileName).delete()
        }
        current = current.copy(tabFileName = "tab.gp")
        File(folder, "tab.gp").writeBytes(data)
        save(current)
        return current
    }

    /**
     * Restores the tab kept before the first edit, discarding the edited file.
     */
    fun revertTab(song: Song): Song {
        val current = song(song.id) ?: return song
        val original = current.originalTabFileName ?: return song
        val folder = folder(current)
        current.tabFileName?.let { if (it != original) File(folder, it).delete() }
        // The restored file takes the original's extension; clear whatever
        // sits at that name first.
        val working = "tab." + original.substringAfterLast('.', "gp")
        File(folder, working).delete()
        File(folder, original).renameTo(File(folder, working))
        return current.copy(tabFileName = working, originalTabFileName = null)
            .also { save(it) }
    }

    private fun attachTab(from: File, song: Song): Song {
        tabFile(song)?.delete()
        // A new file replaces the kept original too.
        var updated = song
        song.originalTabFileName?.let {
            File(folder(song), it).delete()
            updated = updated.copy(originalTabFileName = null)
        }
        val ext = from.extension.lowercase()
        // The stored tab keeps the source file's extension.
        updated = updated.copy(tabFileName = "tab.$ext")
        // Cannot be null: tabFileName was set on the line above.
        val stored = tabFile(updated)!!
        from.copyTo(stored, overwrite = true)
        save(updated)
        return updated
    }

    /**
     * Replaces the working tab, sets its page to `page` (null clears it),
     * resets practice state and tells the catalog.
     */
    fun useNewTab(from: File, song: Song, page: String? = null): Song {
        // Start from the stored copy rather than the snapshot passed in.
        val current = song(song.id) ?: song
        attachTab(from, current)
        // attachTab has already saved the new tab name, so the stored song read here includes it.
        val updated = update(song.id) {
            it.copy(
                tabOffset = 0.0,
                offsetSource = null,
                visibleTracks = null,
                syncPoints = null,
                tabSourceURL = page
            ).resettingPractice()
        } ?: current
        Catalog.tabChanged(updated, page)
        return updated
    }

    /** Applies a change and persists it, returning the updated song. */
    @Synchronized
    fun update(id: String, change: (Song) -> Song): Song? {
        // An unknown id returns null without calling `change`.
        val old = song(id) ?: return null
        val updated = change(old)
        // An unchanged song is neither written nor reported to `backup`.
        if (updated != old) save(updated)
        return updated
    }

    @Synchronized
    fun save(song: Song) {
        write(song)
        // Removes any entry with this id and appends the new one, so a song not yet in the list is
        // added; re-sorting keeps the list ordered by title, ignoring case.
        _songs.value = (_songs.value.filter { it.id != song.id } + song)
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        backup?.songChanged(song.id)
    }

    /**
     * Writes song.json through a temporary file, so a failed write leaves the
     * previous copy in place.
     */
    private fun write(song: Song) {
        val folder = folder(song)
        folder.mkdirs()
        val file = File(folder, "song.json")
        val tmp = File(folder, "song.json.tmp")
        tmp.writeText(Song.json.encodeToString(Song.serializer(), song))
        // If this second rename also fails, song.json is gone and the data survives only in
        // song.json.tmp, which reload does not read.
        if (!tmp.renameTo(file)) {
            // The rename failed: remove the old file and try again.
            file.delete()
            tmp.renameTo(file)
        }
    }

    fun delete(song: Song) {
        Catalog.songRemoved(song)
        folder(song).deleteRecursively()
        // Same lock as save, so a concurrent save cannot put the removed song back into the list.
        synchronized(this) {
            _songs.value = _songs.value.filter { it.id != song.id }
        }
    }

    companion object {
        const val ANALYSIS = "analysis.json"
        const val WORDS = "words.json"
    }
}
