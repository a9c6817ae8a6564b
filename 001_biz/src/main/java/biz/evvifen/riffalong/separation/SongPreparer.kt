package biz.evvifen.riffalong.separation

import android.content.Context
import android.util.Log
import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.catalog.Catalog
import biz.evvifen.riffalong.core.SeparationCancelled
import biz.evvifen.riffalong.core.StemSeparator
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongLibrary
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs stem separation for imported songs, one at a time in the order they were queued.
 * The per-song state is published through [status]; a failure is recorded against the song
 * it concerns.
 */
class SongPreparer(private val context: Context, private val library: SongLibrary) {

    sealed class Status {
        /** Waiting behind the jobs queued before it. */
        object Queued : Status()
        /** Being prepared: the waveform is decoded first, then the stems are separated. */
        data class Running(val fraction: Double, val decoded: Boolean) : Status()
        data class Failed(val message: String) : Status()
    }

    private val _status = MutableStateFlow<Map<String, Status>>(emptyMap())
    val status: StateFlow<Map<String, Status>> = _status.asStateFlow()

    // Waveforms decode as soon as a song is queued, on their own single worker thread, so
    // several queued songs never decode at the same time.
    private val _decoded = MutableStateFlow<Set<String>>(emptySet())
    val decoded: StateFlow<Set<String>> = _decoded.asStateFlow()

    private val decoding = HashMap<String, Deferred<Unit>>()
    private val decoder = Executors.newSingleThreadExecutor { Thread(it, "RiffalongDecode") }
        .asCoroutineDispatcher()

    private val queue = ArrayDeque<String>()
    private var running: Pair<String, AtomicBoolean>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // A single thread at background priority runs the separations.
    private val worker = Executors.newSingleThreadExecutor {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            it.run()
        }, "RiffalongSeparation")
    }.asCoroutineDispatcher()

    /**
     * Queue any song that hasn't been split yet; videos are skipped.
     */
    fun resumePending() {
        library.songs.value.filter { !it.stemsReady && !it.isVideo }.forEach { prepare(it) }
    }

    fun prepare(song: Song) {
        if (song.stemsReady || song.isVideo) return
        val current = _status.value[song.id]
        // A Failed song is allowed through, which lets it be retried.
        if (current is Status.Queued || current is Status.Running) return
        set(song.id, Status.Queued)
        decode(song)
        queue.addLast(song.id)
        SeparationService.start(context)
        runNext()
    }

    private fun decode(song: Song): Deferred<Unit> {
        // A song already decoding shares its job, so runNext() awaits the same decode that
        // prepare() started instead of starting a second one.
        decoding[song.id]?.let { return it }
        val decoded = library.decodedFile(song)
        // Drops a stale entry when the decoded file is gone, so decoded never claims a waveform
        // that no longer exists.
        if (!decoded.exists()) _decoded.value = _decoded.value - song.id
        val job = scope.async(decoder) {
            // A decoded file left by an earlier run is reused.
            if (!decoded.exists()) AudioDecoder.decode(library.audioFile(song), decoded, false)
            withContext(Dispatchers.Main) { _decoded.value = _decoded.value + song.id }
        }
        decoding[song.id] = job
        // Drop the finished job from the map on the main thread.
        job.invokeOnCompletion { scope.launch { decoding.remove(song.id) } }
        return job
    }

    /**
     * A running job is only flagged here; it stops at the separator's next cancellation check and
     * finish() then starts the next song.
     */
    fun cancel(id: String) {
        queue.remove(id)
        (running?.takeIf { it.first == id })?.second?.set(true)
        set(id, null)
    }

    val isBusy: Boolean get() = running != null || queue.isNotEmpty()

    private fun set(id: String, status: Status?) {
        _status.value = if (status == null) _status.value - id else _status.value + (id to status)
    }

    private fun runNext() {
        if (running != null) return
        val id = queue.removeFirstOrNull() ?: return
        // The song left the library after it was queued: its status is cleared and the next queued
        // song is tried.
        val song = library.song(id) ?: run { set(id, null); runNext(); return }
        val cancelled = AtomicBoolean(false)
        // Set before launching so isBusy reports true and a second runNext() call can't start
        // another separation.
        running = id to cancelled
        set(id, Status.Running(0.0, decoded = library.decodedFile(song).exists()))
        scope.launch {
            val result = runCatching {
                // Separation reads the decoded file, so it waits for the decode; a decode failure
                // is recorded as Failed like any other error.
                decode(song).await()
                withContext(worker) {
                    separate(song, cancelled) { fraction, decoded -> progress(id, fraction, decoded) }
                }
            }
            finish(id, result)
        }
    }

    // A late update can land after its song has been cancelled, failed, or completed. Setting it
    // anyway would restore a bar no job is driving and keep prepare() from queueing the song again.
    private fun progress(id: String, fraction: Double, decoded: Boolean) = scope.launch {
        if (_status.value[id] is Status.Running) set(id, Status.Running(fraction, decoded))
    }

    private fun finish(id: String, result: Result<Unit>) {
        // Cleared first so the runNext() at the end can start the next song.
        running = null
        val failure = result.exceptionOrNull()
        when {
            failure == null -> {
                set(id, null)
                // The update returns null when the song is no longer in the library; then the
                // catalog isn't told.
                val ready = library.update(id) { it.copy(stemsReady = true) }
                // Tell the catalog the song's stems are ready.
                ready?.let {
                    // A WAV that can't be read only leaves the duration null; the song still
                    // counts as prepared.
                    val duration = runCatching { WavFile.open(library.decodedFile(it)).duration }.getOrNull()
                    Catalog.songPrepared(it, library.stemFiles(it), duration)
                }
            }
            // A cancelled song has its status cleared rather than marked Failed, so it can be
            // queued again without looking broken.
            failure is SeparationCancelled || failure is InterruptedException ->
                if (_status.value[id] is Status.Running) set(id, null)
            else -> {
                Log.e("RiffPrepare", "couldn't prepare " + id, failure)
                set(id, Status.Failed(failure.message ?: "Something went wrong."))
            }
        }
        runNext()
    }

    private fun separate(song: Song, cancelled: AtomicBoolean, progress: (Double, Boolean) -> Unit) {
        val source = library.decodedFile(song)
        // The first 2% marks the decode as done; separation fills the rest, so a separator
        // fraction of 0.5 shows as 0.02 + 0.98 × 0.5 = 0.51.
        progress(0.02, true)
        OnnxHTDemucsModel(context).use { model ->
            val finalFolder = library.stemsFolder(song)
            val folder = File(finalFolder.path + ".partial")
            // Clears a partial folder left by a run that was cancelled or killed, so stale stems
            // never mix into the new ones.
            folder.deleteRecursively()
            WavStemSink(folder, model.configuration.sources).use { sink ->
                StemSeparator(model).separate(
                    WavPCMSource(source),
                    sink,
                    { p -> progress(0.02 + 0.98 * p.fraction, true) },
                    { cancelled.get() },
                )
            }
            // Only now is the result whole: a song cancelled or killed midway must never be
            // mistaken for a finished split on the next launch.
            finalFolder.deleteRecursively()
            if (!folder.renameTo(finalFolder)) throw IOException("Couldn't save the stems.")
        }
    }
}
