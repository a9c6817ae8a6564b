/*
 * Packs a song into a single archive file and unpacks such a file back into a library. Writing
 * encodes each stem into a staging folder and lists the manifest, song, recording, tab and stems
 * as entries. It streams those entries as "AA01" records through StoredBlocks into a `.part` file,
 * which is then renamed over the destination. Reading runs the other way: Blocks turns the block
 * stream back into bytes, extract parses each record and writes only files whose paths stay inside
 * the target folder, and import checks the result, decodes stems beside the library and then
 * merges the song in. Both directions share the private json settings and Failure.
 */
package biz.evvifen.riffalong.library

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A song as a single shareable `.riffalong` file: an "AA01" archive holding the
 * manifest, the song, its recording, its tab and its AAC stems, carried inside a
 * `pbze` block stream.
 */
object SongBundle {
    const val EXTENSION = "riffalong"
    private const val FORMAT = 1
    /**
     * 1,048,576 bytes: the size at which StoredBlocks drains a block, and the value written after
     * `pbze`.
     */
    private const val BLOCK = 1 shl 20
    /**
     * 1,073,741,824 bytes: the upper bound Blocks accepts for either size of a block before it
     * allocates the block.
     */
    private const val LARGEST_BLOCK = 1024L * 1024 * 1024
    /** 2001-01-01 in Unix seconds; the manifest's `createdAt` counts from it. */
    private const val SWIFT_EPOCH = 978_307_200L

    /**
     * Stored as manifest.json; stems maps each stem name to its path inside the archive, such as
     * "stems/bass.m4a" for "bass", and extract rejects any format above FORMAT.
     */
    @Serializable
    data class Manifest(
        val format: Int,
        val songID: String,
        val stems: Map<String, String>,
        val sampleRate: Int,
        val createdBy: String,
        val createdAt: Double,
    )

    /** Write [song], its recording, its tab and its [library] stems into a
     *  `.riffalong` at [destination], encoding the stems with [codec]. */
    fun write(
        song: Song,
        library: SongLibrary,
        destination: File,
        codec: StemCodec,
        createdBy: String,
        progress: (Double) -> Unit = {},
    ) {
        // Sorted so that stems are encoded, listed and reported in stem-name order; import also
        // decodes them sorted by key.
        val stems = library.stemFiles(song).toSortedMap()
        if (!song.stemsReady || stems.isEmpty()) throw Failure("This song isn't separated yet.")

        // A hidden, uniquely named sibling of the destination; the finally block removes it
        // whether or not writing succeeds.
        val staging = File(destination.parentFile, ".riffalong-${UUID.randomUUID()}")
        staging.mkdirs()
        try {
            val stemPaths = LinkedHashMap<String, String>()
            File(staging, "stems").mkdirs()
            stems.entries.forEachIndexed { i, (stem, wav) ->
                val name = "stems/$stem.m4a"
                codec.encode(wav, File(staging, name))
                stemPaths[stem] = name
                // Encoding fills the first 90% of progress; with 4 stems it reports 0.225, 0.45,
                // 0.675 and 0.9, and reports 1.0 only after the rename.
                progress((i + 1.0) / stems.size * 0.9)
            }
            // createdAt is the count of seconds since SWIFT_EPOCH, held as a Double; the
            // sampleRate recorded here is always 44100.
            val manifest = Manifest(FORMAT, song.id, stemPaths, 44100, createdBy,
                Instant.now().epochSecond.toDouble() - SWIFT_EPOCH)

            // This list's order is the archive's order, and a null file marks a directory record.
            // The recording and tab sit at the archive root under their own names, which is where
            // import looks for them.
            val entries = ArrayList<Pair<String, File?>>()
            File(staging, "manifest.json").writeText(json.encodeToString(manifest))
            File(staging, "song.json").writeText(Song.json.encodeToString(song))
            entries += "manifest.json" to File(staging, "manifest.json")
            entries += "song.json" to File(staging, "song.json")
            entries += song.audioFileName to library.audioFile(song)
            library.tabFile(song)?.let { entries += it.name to it }
            entries += "stems" to null
            stemPaths.values.forEach { entries += it to File(staging, it) }

            // Writing straight to the final name would let a failure leave a
            // truncated .riffalong where a good one was; a rename cannot.
            val partial = File(destination.parentFile, "${destination.name}.part")
            partial.outputStream().buffered().use { out -> writeArchive(entries, out) }
            // File.renameTo is not guaranteed to replace an existing file, so the old file is
            // removed first.
            destination.delete()
            if (!partial.renameTo(destination)) throw Failure("Couldn't save the song file.")
            progress(1.0)
        } finally {
            staging.deleteRecursively()
        }
    }

    /**
     * Writes a directory record with an empty path first, then one record per entry; each file
     * record is followed directly by that file's bytes.
     */
    private fun writeArchive(entries: List<Pair<String, File?>>, out: OutputStream) {
        val blocks = StoredBlocks(out)
        val now = Instant.now().epochSecond
        blocks.write(header(now, 'D', "", 0x1ED, null))
        for ((path, file) in entries) {
            if (file == null) {
                blocks.write(header(now, 'D', path, 0x1ED, null))
            } else {
                // The DAT size field holds four bytes, so a file of 4,294,967,296 bytes or more
                // can't be described.
                if (file.length() >= 1L shl 32) throw Failure("${file.name} is too large for a song file.")
                blocks.write(header(now, 'F', path, 0x1A4, file.length()))
                file.inputStream().use { it.copyTo(blocks) }
            }
        }
        // close drains the last partial block and flushes but leaves `out` open; the caller's use
        // block closes the file.
        blocks.close()
    }

    /** Unpack a `.riffalong` into [folder] and return its manifest. Entries
     *  whose paths would land outside [folder] are skipped. */
    fun extract(bundle: File, folder: File): Manifest {
        folder.mkdirs()
        // The canonical root is what the containment check below compares against.
        val root = folder.canonicalFile
        bundle.inputStream().buffered().use { raw ->
            val input = DataInputStream(Blocks(raw))
            val magic = ByteArray(4)
            // Each pass reads one record; running out of bytes where a magic would start ends the
            // archive.
            while (true) {
                try {
                    input.readFully(magic)
                } catch (e: EOFException) {
                    break
                }
                if (String(magic) != "AA01") throw Failure("That isn't a song file.")
                // A two-byte little-endian length that counts the magic and itself, so 6 means no
                // fields; a header of 56 leaves 50 bytes of fields.
                val length = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
                if (length < 6) throw Failure("The song file is damaged.")
                val fields = ByteArray(length - 6)
                input.readFully(fields)

                // Each field is a three-letter key and a type letter, then its value.
                var cursor = 0
                // Reads `bytes` bytes at the cursor, least significant first, checks them against
                // the field bounds and advances the cursor past them.
                fun little(bytes: Int): Long {
                    if (cursor + bytes > fields.size) throw Failure("The song file is damaged.")
                    var value = 0L
                    for (i in 0 until bytes) value = value or ((fields[cursor + i].toLong() and 0xFF) shl (8 * i))
                    cursor += bytes
                    return value
                }
                var type = '\u0000'
                var path = ""
                val data = ArrayList<Pair<String, Long>>()
                // The loop stops when fewer than four bytes remain, so a trailing fragment is
                // ignored.
                while (cursor + 4 <= fields.size) {
                    val key = String(fields, cursor, 3)
                    val kind = fields[cursor + 3].toInt().toChar()
                    cursor += 4
                    // The kind letter says what follows. A, B and C are 2-, 4- and 8-byte sizes of
                    // blobs that come after the header, queued in data. P is a 2-byte length and
                    // then that many bytes. Digits are little-endian integers of that width. The
                    // other letters have fixed widths and are skipped unread, and '*' has no
                    // value. Of all the fields, only PAT and TYP are kept.
                    when (kind) {
                        'A' -> data += key to little(2)
                        'B' -> data += key to little(4)
                        'C' -> data += key to little(8)
                        'P' -> {
                            val length = little(2).toInt()
                            if (cursor + length > fields.size) throw Failure("The song file is damaged.")
                            if (key == "PAT") path = String(fields, cursor, length)
                            cursor += length
                        }
                        '1', '2', '4', '8' -> {
                            val value = little(kind.digitToInt())
                            // TYP carries the record type as a character code: header writes 'F'
                            // for files and 'D' for directories.
                            if (key == "TYP") type = value.toInt().toChar()
                        }
                        'F' -> cursor += 4
                        'T' -> cursor += 12
                        'S' -> cursor += 8
                        'I' -> cursor += 48
                        'G' -> cursor += 20
                        'H' -> cursor += 32
                        'J' -> cursor += 64
                        '*' -> {}
                        else -> throw Failure("The song file is damaged.")
                    }
                }

                // The blobs' bytes follow the header, in order.
                for ((key, size) in data) {
                    // Every blob is consumed in order, even when unused, so the stream stays lined
                    // up with the next record; only a DAT blob of a file record with a safe path
                    // is written out.
                    if (key == "DAT" && type == 'F' && isSafe(path)) {
                        val target = File(root, path).canonicalFile
                        // canonicalFile resolves links and dot segments, and the target must lie
                        // strictly below root; the added separator stops a sibling such as
                        // "songs2" from passing as inside "songs".
                        if (!target.path.startsWith(root.path + File.separator)) skip(input, size)
                        else {
                            target.parentFile.mkdirs()
                            target.outputStream().buffered().use { copy(input, it, size) }
                        }
                    } else skip(input, size)
                }
                // The empty-path record at the head of the archive creates nothing.
                if (type == 'D' && path.isNotEmpty() && isSafe(path)) {
                    File(root, path).mkdirs()
                }
            }
        }

        val manifestFile = File(root, "manifest.json")
        if (!manifestFile.isFile) throw Failure("The song file is missing manifest.json.")
        val manifest = try {
            json.decodeFromString<Manifest>(manifestFile.readText())
        } catch (e: Throwable) {
            throw Failure("The song file is damaged.")
        }
        // Formats at or below FORMAT are accepted.
        if (manifest.format > FORMAT) throw Failure("This song file needs a newer Riffalong (format ${manifest.format}).")
        // Every stem the manifest names must have been extracted under a safe path, or extraction
        // fails here.
        for (stem in manifest.stems.values) {
            if (!isSafe(stem) || !File(root, stem).isFile)
                throw Failure("The song file is missing $stem.")
        }
        return manifest
    }

    /** A relative path that can only name something inside the folder it is
     *  unpacked into — nothing leading, nothing standing on the parent. */
    private fun isSafe(path: String): Boolean =
        path.isNotEmpty() && !path.startsWith("/") && !path.startsWith("\\") && !path.contains(":")
            && path.split('/', '\\').none { it == ".." }

    /** A single file name: no separators, and not starting with a dot. */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() && !name.any { it == '/' || it == '\\' } && !name.startsWith(".")

    /**
     * Matches five hexadecimal groups of 8, 4, 4, 4 and 12 digits in either case, such as
     * "0a1b2c3d-0000-1111-2222-33334444aaaa".
     */
    fun isSongId(raw: String) = raw.matches(Regex("""[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}"""))

    /**
     * Checks an id against isSongId and returns it uppercased, so ids written in lower-case hex
     * come out in one case.
     */
    private fun songId(raw: String): String {
        if (!isSongId(raw)) throw Failure("The song file is damaged.")
        return raw.uppercase()
    }

    /**
     * Reads at most 64 KiB at a time and never more than length, so the next record's bytes stay
     * in input; a stream that ends early fails instead of returning short.
     */
    private fun copy(input: InputStream, out: OutputStream, length: Long) {
        val buffer = ByteArray(65536)
        var left = length
        while (left > 0) {
            val got = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            if (got < 0) throw Failure("The song file is cut short.")
            out.write(buffer, 0, got)
            left -= got
        }
    }

    /**
     * Reads and discards rather than using InputStream.skip, so a stream that ends early is
     * detected the same way as in copy.
     */
    private fun skip(input: InputStream, length: Long) {
        val buffer = ByteArray(65536)
        var left = length
        while (left > 0) {
            val got = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            if (got < 0) throw Failure("The song file is cut short.")
            left -= got
        }
    }

    /** Add the song from [bundle] to [library], decoding its stems with [codec]. */
    fun import(
        bundle: File,
        library: SongLibrary,
        workRoot: File,
        codec: StemCodec,
        opened: (String) -> Unit = {},
        progress: (Double) -> Unit = {},
    ): Song {
        // A unique work folder under workRoot; the finally block deletes it, with everything
        // extracted and decoded into it.
        val work = File(workRoot, "import-${UUID.randomUUID()}")
        try {
            val manifest = extract(bundle, work)
            // The manifest's songID replaces the id from song.json and must pass the UUID check.
            val incoming = try {
                Song.json.decodeFromString<Song>(File(work, "song.json").readText())
            } catch (e: Throwable) {
                throw Failure("The song file is missing song.json.")
            }.copy(id = songId(manifest.songID))
            // The file names come from song.json; each must be a plain name of
            // a file that was extracted.
            val tabName = incoming.tabFileName
            if (!isPlainName(incoming.audioFileName) || !File(work, incoming.audioFileName).isFile
                || (tabName != null && (!isPlainName(tabName) || !File(work, tabName).isFile)))
                throw Failure("The song file is missing song.json.")
            // opened receives the title only after the files are checked, before any stem is
            // decoded.
            opened(incoming.title)

            // Decode beside the library before touching it, so a failed decode
            // leaves the library as it was.
            val partial = File(work, "stems.partial").apply { mkdirs() }
            // Stems decode in name order into `<stem>.wav`; progress here spans the whole range,
            // so two stems report 0.5 and 1.0.
            manifest.stems.entries.sortedBy { it.key }.forEachIndexed { i, (stem, encoded) ->
                if (!isPlainName(stem)) throw Failure("The song file is damaged.")
                codec.decode(File(work, encoded), File(partial, "$stem.wav"))
                progress((i + 1.0) / manifest.stems.size)
            }

            // A song already in the library under this id is merged with the incoming one;
            // otherwise the incoming song is added as new.
            val existing = library.song(incoming.id)
            val incomingTab = if (tabName != null) File(work, tabName) else null
            val audio = File(work, incoming.audioFileName)

            val merged: Song
            val sameAudio: Boolean
            if (existing != null) {
                val folder = library.folder(existing)
                val ours = (existing.originalTabFileName ?: existing.tabFileName)?.let { File(folder, it) }
                // digest returns null for a missing file, so an incoming tab counts as changed
                // when the library has no tab. When an original tab is recorded, that is the one
                // compared.
                val tabChanged = incomingTab != null && digest(incomingTab) != digest(ours)
                merged = existing.merging(incoming, tabChanged)
                // The audio counts as the same only when the existing song names an audio file and
                // both files hash alike.
                sameAudio = existing.audioFileName.isNotEmpty()
                    && digest(library.audioFile(existing)) == digest(audio)
                // Stage the copy in the song's folder, then rename it into place.
                val staged = File(folder, ".incoming-${merged.audioFileName}")
                audio.copyTo(staged, overwrite = true)
                // Both the old name and the merged name are cleared, since merging may change the
                // audio file name, and the staged copy is then renamed into place.
                if (existing.audioFileName.isNotEmpty()) library.audioFile(existing).delete()
                library.audioFile(merged).delete()
                if (!staged.renameTo(library.audioFile(merged)))
                    throw Failure("Couldn't save the song file.")
                // For a changed tab, both the current and the original tab files are removed
                // before the new tab is copied in under its own name.
                if (tabChanged && incomingTab != null) {
                    listOfNotNull(existing.tabFileName, existing.originalTabFileName)
                        .forEach { File(folder, it).delete() }
                    incomingTab.copyTo(File(folder, incomingTab.name), overwrite = true)
                }
            } else {
                // A new song keeps no originalTabFileName, and its folder is created before
                // anything is copied into it.
                merged = incoming.copy(originalTabFileName = null)
                sameAudio = false
                val folder = library.folder(merged).apply { mkdirs() }
                audio.copyTo(library.audioFile(merged), overwrite = true)
                incomingTab?.copyTo(File(folder, incomingTab.name), overwrite = true)
            }

            // A different recording makes the decoded audio and the analysis stale.
            if (!sameAudio) {
                library.decodedFile(merged).delete()
                library.analysisFile(merged).delete()
            }
            // The recording is decoded only if no decoded file exists; runCatching lets the import
            // go on when that decode fails.
            if (!library.decodedFile(merged).exists())
                runCatching { codec.decodeRecording(library.audioFile(merged), library.decodedFile(merged)) }
            // The stems folder is replaced whole; a rename is tried first, and a recursive copy is
            // used when the rename fails, as it can across file systems.
            library.stemsFolder(merged).deleteRecursively()
            if (!partial.renameTo(library.stemsFolder(merged))) partial.copyRecursively(library.stemsFolder(merged), true)
            library.save(merged)
            // The restore runs only when the library has a backup; the song is then read back from
            // the library, falling back to merged when the lookup finds nothing.
            library.backup?.restore(merged.id)
            return library.song(merged.id) ?: merged
        } finally {
            work.deleteRecursively()
        }
    }

    /**
     * Returns the file's SHA-256 as 64 lowercase hex characters, or null for a null path or one
     * that is not a regular file, so two missing files compare equal.
     */
    private fun digest(file: File?): String? {
        if (file == null || !file.isFile) return null
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) { val got = input.read(buffer); if (got < 0) break; sha.update(buffer, 0, got) }
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    /** Writes the low [bytes] bytes of [value], least significant first. */
    private fun writeArchiveLittle(fields: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in 0 until bytes) fields.write((value ushr (8 * i)).toInt() and 0xFF)
    }

    private fun writeArchiveKey(fields: ByteArrayOutputStream, k: String) { fields.write(k.toByteArray()) }

    /**
     * Builds one record: the magic, a two-byte length, then TYP, PAT, MOD and MTM (eight bytes of
     * seconds, then four zero bytes), and for files a DAT field with a four-byte size. For
     * "song.json" that is 5+15+6+16+8 = 50 bytes of fields and a length of 56.
     */
    private fun header(now: Long, type: Char, path: String, mode: Int, size: Long?): ByteArray {
        val fields = ByteArrayOutputStream()
        writeArchiveKey(fields, "TYP1"); fields.write(type.code)
        writeArchiveKey(fields, "PATP")
        val name = path.toByteArray()
        writeArchiveLittle(fields, name.size.toLong(), 2)
        fields.write(name)
        writeArchiveKey(fields, "MOD2"); writeArchiveLittle(fields, mode.toLong(), 2)
        writeArchiveKey(fields, "MTMT"); writeArchiveLittle(fields, now, 8); writeArchiveLittle(fields, 0, 4)
        if (size != null) { writeArchiveKey(fields, "DATB"); writeArchiveLittle(fields, size, 4) }
        val body = fields.toByteArray()
        // The length goes low byte first and includes the four magic bytes and the two length
        // bytes.
        return "AA01".toByteArray() + byteArrayOf((body.size + 6).toByte(), ((body.size + 6) ushr 8).toByte()) + body
    }

    /** Reads the block stream: `pbze` and the block size, then blocks of raw
     *  size, stored size and bytes. A block whose two sizes differ is LZFSE. */
    private class Blocks(input: InputStream) : InputStream() {
        private val data = DataInputStream(input)
        /**
         * The current decoded block, with `at` the read position inside it.
         */
        private var block = ByteArray(0)
        private var at = 0

        init {
            val magic = ByteArray(4)
            data.readFully(magic)
            if (String(magic) != "pbze") throw Failure("That isn't a song file.")
            data.readLong()   // The block size; not needed for reading.
        }

        /**
         * Reads the raw and stored sizes as big-endian longs, rejects either outside
         * 0..LARGEST_BLOCK and loads the stored bytes; hitting the end before a raw size returns
         * false.
         */
        private fun next(): Boolean {
            val raw = try { data.readLong() } catch (e: EOFException) { return false }
            val stored = data.readLong()
            if (raw !in 0..LARGEST_BLOCK || stored !in 0..LARGEST_BLOCK) throw Failure("The song file is damaged.")
            val bytes = ByteArray(stored.toInt()).also { data.readFully(it) }
            block = if (raw == stored) bytes else Lzfse.decode(bytes, bytes.size, raw.toInt())
            at = 0
            return true
        }

        override fun read(): Int {
            // The loop passes over empty blocks and returns -1 only when no block is left.
            while (at >= block.size) if (!next()) return -1
            return block[at++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (at >= block.size) if (!next()) return -1
            // Returns at most what remains of the current block; readFully, copy and skip loop
            // until they have what they need.
            val moved = minOf(len, block.size - at)
            System.arraycopy(block, at, b, off, moved)
            at += moved
            return moved
        }
    }

    /** Writes the block stream with every block stored as is, raw and stored
     *  sizes alike. Buffers a whole [BLOCK] before draining, because a block's
     *  length has to be written before its bytes. */
    private class StoredBlocks(private val out: OutputStream) : OutputStream() {
        private val buffer = ByteArray(BLOCK)
        private var used = 0

        /**
         * The stream header is `pbze` followed by BLOCK as an eight-byte big-endian value.
         */
        init {
            out.write("pbze".toByteArray())
            big(BLOCK.toLong())
        }

        private fun big(value: Long) {
            for (i in 7 downTo 0) out.write((value ushr (8 * i)).toInt() and 0xFF)
        }

        override fun write(b: Int) {
            buffer[used++] = b.toByte()
            if (used == buffer.size) drain()
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            var left = len
            while (left > 0) {
                val moved = minOf(left, buffer.size - used)
                System.arraycopy(b, at, buffer, used, moved)
                used += moved; at += moved; left -= moved
                if (used == buffer.size) drain()
            }
        }

        private fun drain() {
            if (used == 0) return
            // Raw and stored sizes are both `used`, since nothing is compressed; the final block
            // may be shorter than BLOCK.
            big(used.toLong()); big(used.toLong())
            out.write(buffer, 0, used)
            used = 0
        }

        override fun close() { drain(); out.flush() }
    }

    /**
     * Subclasses IOException, so handlers written for I/O errors also catch it.
     */
    class Failure(message: String) : IOException(message)

    /**
     * ignoreUnknownKeys lets a manifest with extra fields decode, and encodeDefaults writes every
     * field, including defaulted ones.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }
}
