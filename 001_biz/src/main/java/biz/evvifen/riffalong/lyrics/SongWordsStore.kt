package biz.evvifen.riffalong.lyrics

import android.content.Context
import android.util.Log
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.core.SongWords
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongLibrary
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Transcribes the words of the library's songs from their vocal stems, one song at a time, and keeps them in memory and on disk.
 */
class SongWordsStore(private val context: Context, private val library: SongLibrary) {

    enum class Status { Running, Failed }

    private val _status = MutableStateFlow<Map<String, Status>>(emptyMap())
    val status: StateFlow<Map<String, Status>> = _status.asStateFlow()
    private val _words = MutableStateFlow<Map<String, SongWords>>(emptyMap())
    val words: StateFlow<Map<String, SongWords>> = _words.asStateFlow()

    // songs waiting for transcription, with the locale the user chose, or null for an automatic run
    private val queue = ArrayDeque<Pair<String, Locale?>>()
    private var running: String? = null
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // re-check the words whenever the library changes
        scope.launch { library.songs.collect { songsChanged(it) } }
    }

    fun isSupported(): Boolean = Transcriber.isSupported(context)

    suspend fun languages(): List<Locale> = Transcriber.languages(context)

    /** Moves the song's queued transcription to the front of the queue. */
    fun prioritize(id: String) {
        val i = queue.indexOfFirst { it.first == id }
        // Index 0 is already first and -1 means not queued; both leave the queue unchanged.
        if (i > 0) queue.addFirst(queue.removeAt(i))
    }

    /** Re-evaluates the queue after the word settings (automatic, swear words) changed. */
    fun settingsChanged() {
        // Turning automatic off drops automatic entries but keeps user-chosen ones and fill-ins
        // for masked words.
        if (!WordsSettings.automatic) queue.removeAll { it.second == null && _words.value[it.first]?.needsUnfiltered != true }
        songsChanged(library.songs.value)
    }

    private fun songsChanged(songs: List<Song>) {
        val ids = songs.map { it.id }.toSet()
        _words.value = _words.value.filterKeys { it in ids }
        queue.removeAll { it.first !in ids }
        for (song in songs) {
            // A running song is skipped so its file is not judged while being written.
            if (_status.value[song.id] == Status.Running) continue
            val file = library.wordsFile(song)
            when {
                // the file on disk decides which words are known
                _words.value[song.id] != null && !file.exists() -> _words.value = _words.value - song.id
                // Only the current version is loaded; an unreadable or other-version file leaves the words
                // unknown, so the song can be queued again automatically.
                _words.value[song.id] == null && file.exists() -> load(file)
                    ?.takeIf { it.version == SongWords.currentVersion }?.let { loaded -> _words.value = _words.value + (song.id to loaded) }
            }
            // A Failed status blocks automatic retries until transcribe clears it.
            if (_words.value[song.id] == null && _status.value[song.id] == null && queue.none { it.first == song.id } &&
                WordsSettings.automatic && isSupported() && song.stemsReady && song.wordsRemoved != true) {
                queue.addLast(song.id to null)
            } else if (WordsSettings.showSwearWords && _words.value[song.id]?.needsUnfiltered == true &&
                queue.none { it.first == song.id }) {
                // words with masked swearing get an unfiltered run that fills them in
                queue.addLast(song.id to null)
            }
        }
        runNext()
    }

    private fun load(file: File): SongWords? =
        runCatching { json.decodeFromString(SongWords.serializer(), file.readText()) }.getOrNull()

    /** Transcribes the song in the given language, ahead of everything else in the queue. */
    fun transcribe(song: Song, locale: Locale) {
        if (_status.value[song.id] == Status.Running) return
        // Clearing the removed mark lets automatic runs happen for this song again.
        if (song.wordsRemoved == true) library.update(song.id) { it.copy(wordsRemoved = null) }
        queue.removeAll { it.first == song.id }
        set(song.id, null)
        queue.addFirst(song.id to locale)
        runNext()
    }

    /** Deletes the song's words and marks them as removed, so they are not transcribed again automatically. */
    fun remove(song: Song) {
        if (running == song.id) job?.cancel()
        queue.removeAll { it.first == song.id }
        library.wordsFile(song).delete()
        _words.value = _words.value - song.id
        library.update(song.id) { it.copy(wordsRemoved = true) }
    }

    private fun runNext() {
        // Only one transcription runs at a time; running is cleared after success or failure,
        // which restarts the queue.
        if (running != null) return
        val (id, locale) = queue.removeFirstOrNull() ?: return
        // A queued song that is no longer in the library is dropped, and the next entry is tried
        // at once.
        val song = library.song(id) ?: return runNext()
        // Without a vocals stem there is nothing to transcribe, so the entry is skipped the same
        // way.
        val vocals = library.stemFiles(song)["vocals"] ?: return runNext()
        val out = library.wordsFile(song)
        // an automatic run for words that already exist only fills in their unfiltered words
        val existing = if (locale == null) _words.value[id] else null
        running = id
        set(id, Status.Running)
        job = scope.launch {
            val startedAt = System.currentTimeMillis()
            try {
                // Existing words that need no fill-in fall through to a full transcription.
                val hearings = if (existing != null && existing.needsUnfiltered)
                    existing.filling(heard(vocals, Locale.forLanguageTag(existing.locale), filtered = false).words)
                else {
                    val language = locale ?: languages().firstOrNull() ?: throw Transcriber.Failure("no language")
                    val sung = heard(vocals, language, filtered = true)
                    // swear words wanted: fill the masked words in from an unfiltered run
                    val written =
                        if (WordsSettings.showSwearWords && sung.needsUnfiltered) sung.filling(heard(vocals, language, filtered = false).words)
                        else sung
                    Analytics.capture(AnalyticsEvent.WordsWrittenDown, mapOf(
                        "ok" to true, "words" to written.words.size, "language" to written.locale,
                        "masked" to written.words.count { it.isMasked }, "automatic" to (locale == null),
                        "seconds" to (System.currentTimeMillis() - startedAt) / 1000.0,
                    ))
                    written
                }
                // write the file through a temp file before publishing the words
                withContext(Dispatchers.IO) {
                    // The temp file sits beside the target so the rename stays within one
                    // directory.
                    val tmp = File(out.parentFile, "words.json.tmp")
                    tmp.writeText(json.encodeToString(SongWords.serializer(), hearings))
                    // If renaming over an existing file fails, the old file is deleted and the
                    // rename tried again.
                    if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
                }
                // A song removed during the run does not get its words published.
                if (library.song(id) != null) _words.value = _words.value + (id to hearings)
                set(id, null)
            } catch (e: Exception) {
                if (e is CancellationException && !isActive) {
                    // the words were removed during the run; a file written meanwhile is deleted
                    out.delete()
                    set(id, null)
                } else {
                    set(id, Status.Failed)
                    Log.e("RiffWords", "transcription failed", e)
                    // Fill-in runs report no failure event; only full transcriptions do.
                    if (existing == null) Analytics.capture(AnalyticsEvent.WordsWrittenDown, mapOf("ok" to false, "automatic" to (locale == null)))
                }
            }
            running = null
            runNext()
        }
    }

    private suspend fun heard(vocals: File, locale: Locale, filtered: Boolean): SongWords =
        SongWords(
            Transcriber.transcribe(context, vocals, locale, filtered = filtered).map {
                SongWords.Word(it.text, it.start, it.end, it.confidence, it.phraseStart)
            },
            locale.toLanguageTag(),
        )

    private fun set(id: String, status: Status?) {
        _status.value = if (status == null) _status.value - id else _status.value + (id to status)
    }

    companion object {
        /**
         * Unknown keys are ignored when reading, and null fields are left out when writing.
         */
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
