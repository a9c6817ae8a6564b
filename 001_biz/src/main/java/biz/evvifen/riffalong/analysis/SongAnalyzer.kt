/*
 * Keeps a queue of songs that lack a current chord and beat analysis and runs one analysis at a
 * time on a background thread. Changes to the library's song list, the preparer's decoded set and
 * the preparer's status each call runNext. runNext picks the first queued song whose audio can be
 * read, and checks free memory first when a separation is running. Per-song states and finished
 * analyses are published as state flows keyed by song id. Results are saved as JSON beside the
 * song and shared once its stems exist.
 */
package biz.evvifen.riffalong.analysis

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log

import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.catalog.VideoCharts
import biz.evvifen.riffalong.core.ChordAnalysis
import biz.evvifen.riffalong.core.SongAnalysis
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongLibrary
import biz.evvifen.riffalong.separation.SongPreparer

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class SongAnalyzer(
    private val context: Context,
    private val library: SongLibrary,
    private val preparer: SongPreparer
) {
    /**
     * A song with no entry in the status map is idle: finished, loaded from disk, or not eligible.
     */
    enum class Status { Queued, Running, Failed }

    private val _status = MutableStateFlow<Map<String, Status>>(emptyMap())
    val status: StateFlow<Map<String, Status>> = _status.asStateFlow()

    private val _analyses = MutableStateFlow<Map<String, SongAnalysis>>(emptyMap())
    val analyses: StateFlow<Map<String, SongAnalysis>> = _analyses.asStateFlow()

    private val queue = ArrayDeque<String>()
    /**
     * Holds the id being analysed; while it is set, runNext starts nothing, so at most one
     * analysis runs.
     */
    private var running: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A single background-priority thread, so analyses run one after another and never on the main
     * thread.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); runnable.run() }, "RiffalongAnalysis")
    }.asCoroutineDispatcher()

    init {
        scope.launch { library.songs.collect { songsChanged(it) } }
        scope.launch { preparer.decoded.collect { runNext() } }
        scope.launch { preparer.status.collect { runNext() } }
    }

    fun prioritize(id: String) {
        // Only an id already in the queue moves to the front; running, failed or unknown ids are
        // left alone.
        if (queue.remove(id)) queue.addFirst(id)
    }

    fun retry(id: String) {
        if (_status.value[id] != Status.Failed) return
        set(id, Status.Queued)
        queue.addLast(id)
        runNext()
    }

    private fun songsChanged(songs: List<Song>) {
        val currentIds = songs.map { it.id }.toSet()
        _analyses.value = _analyses.value.filterKeys { it in currentIds }
        queue.retainAll(currentIds)
        // The running song keeps its status even after it leaves the library, so its completion
        // can still clear or fail it.
        _status.value = _status.value.filterKeys { it in currentIds || it == running }
        songs.forEach { song ->
            if (song.isVideo || song.audioFileName.isEmpty()) return@forEach

            // A cached analysis is kept only while its file still exists; otherwise it is dropped
            // and the song is handled like a new one below.
            _analyses.value[song.id]?.let {
                if (library.analysisFile(song).exists()) { share(song, it); return@forEach }
                _analyses.value = _analyses.value - song.id
            }

            // Songs that are queued, running or failed are not queued again; failed ones wait for
            // retry.
            if (_status.value[song.id] != null) return@forEach

            // Use saved analysis if current
            val saved = load(song)
            // Only the current version is reused. A missing, unreadable or other-version file is queued for
            // fresh analysis.
            if (saved != null && saved.version == SongAnalysis.currentVersion) {
                _analyses.value = _analyses.value + (song.id to saved)
            } else {
                set(song.id, Status.Queued)
                queue.addLast(song.id)
            }
        }
        runNext()
    }

    private fun load(song: Song): SongAnalysis? = try {
        json.decodeFromString(SongAnalysis.serializer(), library.analysisFile(song).readText())
    } catch (_: Throwable) {
        null
    }

    private fun runNext() {
        // Nothing starts while an analysis is running, or while a separation is running and memory
        // is short.
        if (running != null || !hasRoom()) return

        val songId = queue.firstOrNull { id ->
            val song = library.song(id) ?: return@firstOrNull true
            readable(song)
        } ?: return
        queue.remove(songId)
        val song = library.song(songId) ?: run {
            set(songId, null)
            runNext()
            return
        }
        running = songId
        set(songId, Status.Running)

        scope.launch {
            val result = withContext(worker) { runCatching { analyse(song) } }
            // Cleared before runNext below so the next song can start.
            running = null

            result
                .onSuccess { analysis ->
                    set(songId, null)
                    // The result is published only if the song is still in the library.
                    library.song(songId)?.let {
                        _analyses.value = _analyses.value + (songId to analysis)
                        share(it, analysis)
                    }
                }
                .onFailure {
                    set(songId, Status.Failed)
                    Log.e("RiffAnalysis", "analysis failed", it)
                }
            runNext()
        }
    }

    /** Shares an analysed song's chart once its stems are at hand; VideoCharts sends each once. */
    private fun share(song: Song, analysis: SongAnalysis) {
        if (song.stemsReady) scope.launch(Dispatchers.IO) { VideoCharts.sendCopy(song, analysis, library.stemFiles(song)) }
    }

    private fun readable(song: Song): Boolean {
        val prep = preparer.status.value[song.id]
        // Audio is readable when the preparer has no status for the song, has failed on it, or has
        // already decoded it.
        return prep == null || prep is SongPreparer.Status.Failed || preparer.decoded.value.contains(song.id)
    }

    // Run alongside a separation only when enough memory is free
    private fun hasRoom(): Boolean {
        if (preparer.status.value.values.none { it is SongPreparer.Status.Running }) return true
        val memory = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        // 1_073_741_824 bytes is 1 GiB of available memory.
        return !memory.lowMemory && memory.availMem > 1_073_741_824L
    }

    private fun set(id: String, status: Status?) {
        _status.value = if (status == null) _status.value - id else _status.value + (id to status)
    }

    private fun analyse(song: Song): SongAnalysis {
        val decoded = library.decodedFile(song)
        // Uses the decoded WAV when present; otherwise it decodes into a temporary cache file that
        // is deleted even if reading fails.
        val mono = if (decoded.exists()) {
            readMono(decoded)
        } else {
            val temp = File.createTempFile("analysis", ".wav", context.cacheDir)
            try {
                AudioDecoder.decode(library.audioFile(song), temp, false)
                readMono(temp)
            } finally {
                temp.delete()
            }
        }

        val analysis = OnnxBeatModel(context).use { beats ->
            OnnxChordModel(context).use { chords ->
                ChordAnalysis.analyse(mono, beats, chords)
            }
        }
        val file = library.analysisFile(song)
        // The JSON is written to a temp file and renamed over the target. If the rename fails, the
        // target is deleted and the rename tried once more.
        val temp = File(file.parentFile, "analysis.json.tmp")
        temp.writeText(json.encodeToString(SongAnalysis.serializer(), analysis))
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
        return analysis
    }

    private fun readMono(file: File) = WavFile.open(file).readMono()

    private companion object {
        // Unknown keys are ignored so saved files with extra fields still load; songsChanged
        // decides reuse by version.
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
