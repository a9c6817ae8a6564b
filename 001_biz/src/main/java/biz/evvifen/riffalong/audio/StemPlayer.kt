package biz.evvifen.riffalong.audio

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javax.swing.SwingUtilities
import kotlin.collections.ArrayDeque
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The transport. One thread writes audio; everything else sets engine state
 * under the lock, and the next rendered block picks it up. Seek = flush +
 * restart at a position. Rate/pitch are parameters read on the render thread.
 */
class StemPlayer(
    context: Context? = null,
    private val bufferBlocks: Int = 4,
) {
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** The playhead in song seconds. */
    private val _clock = MutableStateFlow(0.0)
    val clock: StateFlow<Double> = _clock.asStateFlow()

    private val _duration = MutableStateFlow(0.0)
    val duration: StateFlow<Double> = _duration.asStateFlow()

    private val _stems = MutableStateFlow<List<String>>(emptyList())
    val stems: StateFlow<List<String>> = _stems.asStateFlow()

    private val _volumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    val volumes: StateFlow<Map<String, Float>> = _volumes.asStateFlow()

    private val _muted = MutableStateFlow<Set<String>>(emptySet())
    val muted: StateFlow<Set<String>> = _muted.asStateFlow()

    private val _soloed = MutableStateFlow<String?>(null)
    val soloed: StateFlow<String?> = _soloed.asStateFlow()

    private val _rate = MutableStateFlow(1.0f)
    val rate: StateFlow<Float> = _rate.asStateFlow()

    private val _semitones = MutableStateFlow(0)
    val semitones: StateFlow<Int> = _semitones.asStateFlow()

    private val _loop = MutableStateFlow<ClosedFloatingPointRange<Double>?>(null)
    val loop: StateFlow<ClosedFloatingPointRange<Double>?> = _loop.asStateFlow()

    private val _isCountingIn = MutableStateFlow(false)
    val isCountingIn: StateFlow<Boolean> = _isCountingIn.asStateFlow()

    /** Fires on each clock tick and on seek with the current song time. */
    var onTime: ((Double) -> Unit)? = null

    /** Fires when the loop wraps. */
    var onLoopRestart: (() -> Unit)? = null

    /** Count-in beats as they sound. Index counts up; [of] is the total. */
    var onCountInBeat: ((index: Int, of: Int) -> Unit)? = null

    /** What the count-in is, in beats and seconds per beat, at the given song
     *  time. Null means no count-in, and 0 beats does the same. */
    var countIn: ((seconds: Double) -> CountIn?)? = null

    data class CountIn(val beats: Int, val interval: Double)

    /** A metronome beat at a song time in seconds; accented beats use the
     *  accent click. */
    data class Beat(val time: Double, val accent: Boolean)

    var metronomeBeats: List<Beat> = emptyList()
        set(value) {
            field = value
            /**
             * The arrays are built outside the lock so it is held only for the swap.
             */
            val times = DoubleArray(value.size) { value[it].time }
            val accents = BooleanArray(value.size) { value[it].accent }
            synchronized(lock) {
                engine.beatTimes = times
                engine.beatAccents = accents
            }
        }

    private var pausedTime = 0.0

    // the render thread reads engine state under this lock. Every mutation
    // takes the lock, and the ones that wake the thread notify under it, so a
    // change can't land between the check and the wait.
    private val lock = Object()
    private val engine = Engine()

    // what the engine has queued, stamped with the output frame it lands at.
    // Events are polled against the frame the line has actually played.
    private val events = ConcurrentLinkedQueue<Event>()

    private var track: SourceDataLine? = null
    private var flushedAt = 0L
    private var thread: RenderThread? = null
    private var stretcher: Stretcher? = null
    private var sampleRate = 44100
    private val ticker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "RiffalongClock").apply { isDaemon = true }
        }
    private var ticking: ScheduledFuture<*>? = null

    /** Called when playback is paused because the line stopped consuming
     *  audio, rather than by the user. */
    var onInterrupted: (() -> Unit)? = null

    /** Names of the available mixers. Replaceable. */
    var outputDevices: () -> List<String> =
        { AudioSystem.getMixerInfo().map { it.name } }

    /** When set, the stall watch treats the line as not moving. */
    var lineStalled = false

    private var knownDevices: List<String>? = null

    // the stall watch: the line's last frame position and when it last moved.
    private var lastFrame = 0L
    private var lastMoved = 0L

    // Scheduled work hops to the EDT, so nothing below touches Swing state
    // off it.
    private val watcher = ticker.scheduleWithFixedDelay({
        // A failed device query skips this poll.
        val devices = runCatching { outputDevices() }.getOrNull() ?: return@scheduleWithFixedDelay
        SwingUtilities.invokeLater { devicesSeen(devices) }
    }, 2, 2, TimeUnit.SECONDS)

    /** Times the line was found completely empty after the first write. */
    @Volatile var underruns: Int = 0

    /** Volume into the device; zero when the riffalong.silent property is set. */
    @Volatile var masterGain: Float =
        if (System.getProperty("riffalong.silent") != null) 0f else 1f

    /** Receives each rendered block before it is written. */
    @Volatile var tap: ((FloatArray, Int) -> Unit)? = null

    val currentTime: Double
        get() = if (_isPlaying.value) position() else pausedTime

    fun load(stemFiles: Map<String, File>) {
        stop()
        val ids = stemFiles.keys.sorted()
        // Stems are opened in sorted id order, which keeps ids, files and gain indices aligned.
        val files = ids.map { WavFile.open(stemFiles.getValue(it)) }
        // one format into the device, at the stems' sample rate.
        val rate = files.firstOrNull()?.sampleRate
        // Rebuilds only when the sample rate changes or there is no line yet. An empty map keeps
        // the current rate, or 44100 on first use.
        if ((rate != null && sampleRate != rate) || track == null) {
            sampleRate = rate ?: 44100
            rebuildOutput()
        }
        synchronized(lock) {
            engine.stems = files.toTypedArray()
            engine.ids = ids.toTypedArray()
            engine.durationFrames = files.maxOfOrNull { it.frameCount.toLong() } ?: 0L
            // Both arrays are sized to the stem count here; applyVolumes writes only when the
            // sizes match.
            engine.gainsCurrent = FloatArray(files.size)
            engine.gainsTarget = FloatArray(files.size)
        }
        _duration.value = files.maxOfOrNull { it.duration } ?: 0.0
        val seeded = _volumes.value.toMutableMap()
        // Existing volumes are kept and new stems start at 1. Entries for stems no longer loaded
        // stay in the map.
        for (id in ids) {
            if (seeded[id] == null) {
                seeded[id] = 1f
            }
        }
        _volumes.value = seeded
        _stems.value = ids
        applyVolumes()
        // gainsCurrent starts at zeros. Copying the targets makes the first block play at full
        // gain instead of moving up from silence.
        synchronized(lock) { engine.gainsCurrent = engine.gainsTarget.copyOf() }
        seek(0.0)
    }

    private fun rebuildOutput() {
        thread?.finish()
        track?.close()
        stretcher?.close()
        // 16-bit signed little-endian stereo; toBytes writes the low byte first to match.
        val format = AudioFormat(sampleRate.toFloat(), 16, CHANNELS, true, false)
        val line = AudioSystem.getSourceDataLine(format)
        // Buffer size in bytes: frames × 2 channels × 2 bytes. With 4 blocks this is 4096 frames
        // (16384 bytes).
        line.open(format, BLOCK * bufferBlocks * CHANNELS * 2)
        track = line
        flushedAt = 0L
        val st = Stretcher(CHANNELS, sampleRate)
        st.transpose = _semitones.value
        stretcher = st
        val rt = RenderThread()
        rt.start()
        thread = rt
    }

    fun play() {
        play(true)
    }

    fun play(countingIn: Boolean) {
        val line = track ?: return
        if (_isPlaying.value || _stems.value.isEmpty()) {
            return
        }
        // the count-in is set before the line runs, so nothing sounds first.
        // `countingIn = false` skips it, as when resuming after an output change.
        val beats = if (countingIn) countIn?.invoke(pausedTime)?.takeIf { it.beats > 0 } else null
        synchronized(lock) {
            engine.restart(frames(pausedTime))
            if (beats != null) {
                engine.startCountIn(beats)
            }
            engine.playing = true
            // The line starts and the render thread is woken in the same lock, after the engine is
            // ready.
            line.start()
            lock.notifyAll()
        }
        _isCountingIn.value = beats != null
        _isPlaying.value = true
        startTicking()
    }

    fun pause() {
        if (!_isPlaying.value) {
            return
        }
        // Read before halt: the flush clears the marks, after which position() would only return
        // the old pausedTime.
        pausedTime = position()
        halt()
        _clock.value = pausedTime
    }

    fun stop() {
        if (_isPlaying.value) {
            // Same ordering as pause: the position has to be taken before halt clears the marks.
            pausedTime = position()
        }
        halt()
    }

    private fun halt() {
        synchronized(lock) {
            engine.playing = false
            val line = track
            line?.stop()
            line?.flush()
            // playedFrame counts from this position, since the line's frame count keeps running
            // across flushes.
            flushedAt = line?.longFramePosition ?: 0L
            engine.flushed()
        }
        events.clear()
        _isCountingIn.value = false
        _isPlaying.value = false
        stopTicking()
    }

    fun seek(time: Double) {
        val wasPlaying = _isPlaying.value
        // maxOf keeps the range valid even if the duration is negative, since coerceIn throws when
        // max is below min.
        val t = time.coerceIn(0.0, maxOf(0.0, _duration.value))
        if (wasPlaying) {
            synchronized(lock) {
                track?.stop()
                track?.flush()
                // The flush bumps the generation, so a block the render thread is partway through
                // is dropped rather than written after the seek.
                flushedAt = track?.longFramePosition ?: 0L
                engine.flushed()
                engine.restart(frames(t))
                track?.start()
            }
            events.clear()
            _isCountingIn.value = false
        }
        pausedTime = t
        _clock.value = t
        onTime?.invoke(t)
    }

    fun setVolume(id: String, volume: Float) {
        _volumes.value = _volumes.value + (id to volume)
        applyVolumes()
    }

    fun setMuted(muted: Set<String>) {
        _muted.value = muted
        applyVolumes()
    }

    fun toggleMute(id: String) {
        setMuted(if (id in _muted.value) _muted.value - id else _muted.value + id)
    }

    fun setSoloed(id: String?) {
        _soloed.value = id
        applyVolumes()
    }

    fun setRate(rate: Float) {
        _rate.value = rate
        synchronized(lock) { engine.rate = rate.toDouble() }
    }

    fun setSemitones(semitones: Int) {
        _semitones.value = semitones
        synchronized(lock) { engine.semitones = semitones }
    }

    fun setLoop(range: ClosedFloatingPointRange<Double>) {
        _loop.value = range
        val count = countIn?.invoke(range.start)?.takeIf { it.beats > 0 }
        synchronized(lock) {
            engine.loopStart = frames(range.start)
            engine.loopEnd = frames(range.endInclusive)
            engine.loopCountIn = count
        }
        // a playhead outside the new loop is moved to the loop's start.
        if (!range.contains(currentTime)) {
            seek(range.start)
        }
    }

    fun clearLoop() {
        _loop.value = null
        synchronized(lock) {
            engine.loopStart = -1
            engine.loopEnd = -1
            engine.loopCountIn = null
        }
    }

    /** Re-asks [countIn] for the current loop's start. */
    fun countInChanged() {
        val range = _loop.value ?: return
        val count = countIn?.invoke(range.start)?.takeIf { it.beats > 0 }
        synchronized(lock) { engine.loopCountIn = count }
    }

    /** A string ringing, played on its own outside the stem mix. */
    fun pluck(midi: Int) = OneShot.play(Clicks.pluck(midi, sampleRate), sampleRate)

    fun strum(notes: List<Int>) = OneShot.play(Clicks.strum(notes, sampleRate), sampleRate)

    /** The single teardown path. */
    fun release() {
        stop()
        watcher.cancel(false)
        ticker.shutdown()
        thread?.finish()
        thread = null
        track?.close()
        track = null
        stretcher?.close()
        stretcher = null
    }

    private fun applyVolumes() {
        val ids = _stems.value
        val soloed = _soloed.value
        val target = FloatArray(ids.size) { i ->
            val id = ids[i]
            // && binds tighter than ||. A solo silences every other stem and ignores mute, so a
            // muted stem that is soloed still sounds. With no solo, muted stems are silenced.
            if (soloed != null && soloed != id || soloed == null && id in _muted.value) {
                0f
            } else {
                _volumes.value[id] ?: 1f
            }
        }
        synchronized(lock) {
            // a count mismatch is a different stem set, not a changed gain;
            // load sets the arrays for that itself.
            if (engine.gainsTarget.size == target.size) {
                engine.gainsTarget = target
            }
        }
    }

    /**
     * Truncates: 1.5 s at 44100 Hz gives 66150 frames.
     */
    private fun frames(seconds: Double): Long = (seconds * sampleRate).toLong()

    // frames the line has played since the last flush.
    private fun playedFrame(): Long = (track?.longFramePosition ?: 0L) - flushedAt

    private fun position(): Double {
        synchronized(lock) {
            // floor at what the user has heard — a song time whose samples are
            // still in the device buffer must not read as played.
            val heard = min(engine.outIndex.toDouble(), playedFrame().toDouble())
            // No marks since the last flush: the renderer hasn't produced anything, so the paused
            // time stands.
            val sf = engine.songFrameAt(heard) ?: return pausedTime
            // Example: song frame 66150 at 44100 Hz reads as 1.5 s, clamped to the duration.
            return (sf / sampleRate).coerceIn(0.0, _duration.value)
        }
    }

    /** Index of the first element of the sorted [a] that is not less than [x]. */
    private fun lowerBound(a: DoubleArray, x: Double): Int {
        var lo = 0
        var hi = a.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // ushr keeps lo + hi from going negative on overflow.
            if (a[mid] < x) {
                lo = mid + 1
            } else {
                hi = mid
            }
        }
        return lo
    }

    /** Rebuilds the output when the device list changes after it was first
     *  seen. */
    private fun devicesSeen(devices: List<String>) {
        val known = knownDevices
        knownDevices = devices
        // The first poll only records the list.
        if (known != null && known != devices && track != null) {
            outputChanged()
        }
    }

    /** The output devices changed. Rebuild the line and carry on where the
     *  playhead was. */
    fun outputChanged() {
        val playing = _isPlaying.value
        // Taken before stop for the same reason: the flush drops the marks.
        val time = position()
        if (playing) stop()
        pausedTime = time
        rebuildOutput()
        // Resuming after an output change skips the count-in.
        if (playing) play(countingIn = false)
    }

    private fun startTicking() {
        // The stall watch counts from the start of playback rather than from an old timestamp.
        lastMoved = System.currentTimeMillis()
        ticking?.cancel(false)
        // About 60 ticks a second, each run on the EDT.
        ticking = ticker.scheduleAtFixedRate(
            { SwingUtilities.invokeLater { if (_isPlaying.value) tick() } },
            0,
            16,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun stopTicking() {
        ticking?.cancel(false)
    }

    /**
     * The clock advances with the frames the line has actually played, and
     * queued events fire once the line reaches their frame.
     */
    private fun tick() {
        watchForStall()
        if (!_isPlaying.value) {
            return
        }
        val t = position()
        _clock.value = t
        onTime?.invoke(t)
        val frame = playedFrame()
        while (true) {
            val next = events.peek() ?: break
            // A frame of −1 fires on the next tick regardless of playback. Others wait until the
            // line has played their frame. The queue is strictly in order, so an unplayed event
            // also holds back everything after it.
            if (next.frame >= 0 && next.frame > frame) {
                break
            }
            events.poll()
            when (next) {
                is Event.CountInBeat -> {
                    _isCountingIn.value = true
                    onCountInBeat?.invoke(next.index, next.of)
                }
                is Event.CountInEnd -> {
                    _isCountingIn.value = false
                }
                is Event.LoopRestart -> {
                    onLoopRestart?.invoke()
                }
                is Event.Ended -> {
                    // at the end, stop and go back to the loop start, or the top.
                    pause()
                    seek(_loop.value?.start ?: 0.0)
                    // pause() cleared the queue, so nothing is left to poll.
                    break
                }
            }
        }
    }

    /** The line not consuming frames for [STALL_MS] while playing (outside a
     *  count-in) means something else stopped it: pause and report it. */
    private fun watchForStall() {
        val now = System.currentTimeMillis()
        // While lineStalled is set, the frame always equals the last one.
        val frame = if (lineStalled) lastFrame else (track ?: return).longFramePosition
        // Count-in frames still play through the line, but the clock is deliberately held, so the
        // watch restarts.
        if (frame != lastFrame || _isCountingIn.value) {
            lastFrame = frame
            lastMoved = now
            return
        }
        if (lastMoved != 0L && now - lastMoved > STALL_MS) {
            // Zero disarms the watch until the line moves again.
            lastMoved = 0
            pause()
            onInterrupted?.invoke()
        }
    }

    // ---- render thread ------------------------------------------------

    private inner class Engine {
        var stems = emptyArray<WavFile>()
        var ids = emptyArray<String>()
        var durationFrames = 0L

        var gainsTarget = FloatArray(0)
        var gainsCurrent = FloatArray(0)

        var playing = false
        var rate = 1.0
        var semitones = 0

        // song-frame loop bounds; -1 means no loop.
        var loopStart = -1L
        var loopEnd = -1L
        var loopCountIn: CountIn? = null

        var beatTimes = DoubleArray(0)
        var beatAccents = BooleanArray(0)

        var outIndex = 0L

        /** Output frame → song frame at the start of each rendered block, with
         *  the rate it advanced at. */
        private val marks = ArrayDeque<Mark>()

        /** Bumped on every flush, so a block rendered before it is dropped. */
        var generation = 0

        private var srcPos = 0L // where play sits, in song frames

        private var stretching = false
        private var procTime = 0.0 // song-frame time the processed stream is at
        private var feedPos = 0L
        private var rateCarry = 0.0
        private var appliedSemitones = 0

        private var countInLeft = 0L
        private var held = 0L // the song frame the count-in is holding
        private var ended = false

        private val voices = java.util.ArrayList<Voice>()

        // click sounds, rebuilt in restart when the sample rate has changed.
        private var accent = Clicks.accent(sampleRate)
        private var beat = Clicks.beat(sampleRate)

        private val input = FloatArray(BLOCK * 8)

        fun flushed() {
            outIndex = 0
            generation++
            marks.clear()
            voices.clear()
        }

        fun restart(songFrame: Long) {
            srcPos = songFrame.coerceIn(0, durationFrames)
            stretching = false
            countInLeft = 0
            ended = false
            // A click whose length isn't 0.05 s of frames at the current rate was built for
            // another rate.
            if (accent.size != (sampleRate * 0.05).toInt()) {
                accent = Clicks.accent(sampleRate)
                beat = Clicks.beat(sampleRate)
            }
        }

        /** The count-in sounds in the rendered output, ahead of the song. Each
         *  beat's length is the given interval divided by the rate. */
        fun startCountIn(count: CountIn) {
            // Beat length in output frames: 0.5 s at rate 0.5 and 44100 Hz gives 44100 frames. The
            // rate is floored at 0.1 so a zero rate can't divide by zero.
            val interval = (count.interval / max(rate, 0.1) * sampleRate).toLong()
            // The count-in holds the playhead at the current song frame, so restart must already
            // have set srcPos.
            held = srcPos
            for (i in 0 until count.beats) {
                // Beats are placed after any count-in still queued, not on top of it.
                val at = outIndex + countInLeft + i * interval
                voices.add(Voice(if (i == 0) accent else beat, at))
                events.add(Event.CountInBeat(at, i, count.beats))
            }
            countInLeft += count.beats * interval
            events.add(Event.CountInEnd(outIndex + countInLeft))
        }

        /** The song frame the renderer was reading when the line had read
         *  [out] frames, across any number of rate changes. */
        fun songFrameAt(out: Double): Double? {
            // Uses the last mark at or before out. Before every mark it falls back to the oldest
            // one, and the max(0.0, …) stops it running backwards. With out 1400 and a mark at out
            // 1000, song 5000, rate 0.5, the result is 5200. A rate of 0 holds the playhead still.
            val mark = marks.lastOrNull { it.out <= out } ?: marks.firstOrNull() ?: return null
            return mark.song + max(0.0, out - mark.out) * mark.rate
        }

        private fun mark(song: Double, rate: Double) {
            marks.addLast(Mark(outIndex, song, rate))
            // keep only the most recent 256.
            while (marks.size > 256) {
                marks.removeFirst()
            }
        }

        fun render(out: FloatArray): Int {
            out.fill(0f)
            if (stems.isEmpty() || ended) {
                // Silence advances the output with rate 0, so the clock holds at the end or at
                // srcPos.
                mark(if (ended) durationFrames.toDouble() else srcPos.toDouble(), 0.0)
                outIndex += BLOCK
                return BLOCK
            }
            if (countInLeft > 0) {
                // The last count-in block may be short, so the song starts on the exact frame the
                // count-in ends.
                val n = minOf(BLOCK.toLong(), countInLeft).toInt()
                // the playhead holds here, and the mark has to say so.
                mark(held.toDouble(), 0.0)
                mixVoices(out, n)
                countInLeft -= n
                outIndex += n
                return n
            }
            val needsStretch = rate != 1.0 || semitones != 0
            return if (needsStretch) renderStretched(out) else renderDirect(out)
        }

        // play stops at the loop end, clamped to the song's length.
        private fun limit(): Long = if (loopEnd > loopStart && loopStart >= 0L) {
            minOf(loopEnd, durationFrames)
        } else {
            durationFrames
        }

        // ---- plain path: exact seek ----

        private fun renderDirect(out: FloatArray): Int {
            if (stretching) {
                // leaving the stretcher: its state is current as of procTime,
                // which runs outputLatency × rate ahead of what's audible.
                // Land srcPos there.
                val st = stretcher!!
                // Example: procTime 100000, latency 2048, rate 0.5 puts srcPos at 98976.
                srcPos = max(0L, (procTime - st.outputLatency * rate).toLong())
                stretching = false
            }
            val limit = limit()
            if (srcPos >= limit) {
                return wrap(out)
            }
            val n = minOf(BLOCK.toLong(), limit - srcPos).toInt()
            mixStems(out, srcPos, n)
            mark(srcPos.toDouble(), 1.0)
            clicks(out, srcPos.toDouble(), 1.0, n)
            mixVoices(out, n)
            srcPos += n
            outIndex += n
            if (srcPos >= limit) {
                wrapAfter()
            }
            return n
        }

        // ---- stretched path ----

        private fun renderStretched(out: FloatArray): Int {
            val s = stretcher!!
            if (semitones != appliedSemitones) {
                s.transpose = semitones
                appliedSemitones = semitones
            }
            if (!stretching) {
                // entering the stretcher: prime it with the program audio at
                // srcPos rather than silence.
                s.reset()
                s.transpose = semitones
                appliedSemitones = semitones
                // Primes with inputLatency frames of real audio, so feeding resumes that far ahead
                // of srcPos.
                val prime = s.inputLatency
                val lead = FloatArray(prime * 2)
                mixStems(lead, srcPos, prime)
                s.seek(lead, prime, rate)
                procTime = srcPos.toDouble()
                feedPos = srcPos + prime
                rateCarry = 0.0
                stretching = true
            }
            // The audible song frame trails procTime by the stretcher's output latency scaled by
            // rate. It can be negative right after priming, hence the max(0.0, …) on the mark
            // below.
            val songStart = procTime - s.outputLatency * rate
            val limit = limit()
            if (songStart >= limit) {
                return wrap(out)
            }
            // Input frames per block are BLOCK × rate, with the fraction carried so none are lost.
            // At rate 0.7 the first block takes 716 frames with 0.8 carried, and the next takes
            // 717 with 0.6 carried. The input array holds BLOCK × 4 stereo frames, which bounds
            // one block's input at rate 4.0.
            rateCarry += BLOCK * rate
            val nIn = floor(rateCarry).toInt()
            rateCarry -= nIn
            // mixStems adds into its target, so the buffer is cleared first. Stems that end early
            // then leave silence.
            input.fill(0f, 0, nIn * 2)
            mixStems(input, feedPos, nIn)
            s.process(input, nIn, out, BLOCK)
            // Output frames left before the limit, at least 1. With 300 song frames left at rate
            // 0.5 that is 600 frames; anything past that in the block is zeroed so it doesn't
            // sound.
            val valid = max(1, ceil((limit - songStart) / rate).toInt()).let {
                if (it < BLOCK) {
                    out.fill(0f, it * 2, BLOCK * 2)
                    it
                } else {
                    BLOCK
                }
            }
            mark(max(0.0, songStart), rate)
            clicks(out, songStart, rate, valid)
            mixVoices(out, valid)
            procTime += nIn
            feedPos += nIn
            outIndex += valid
            if (songStart + valid * rate >= limit) {
                wrapAfter()
            }
            return valid
        }

        private fun wrap(out: FloatArray): Int {
            wrapAfter()
            // Only reached when the loop start is itself at or past the limit. Ending here stops
            // render from recursing forever.
            if (!ended && srcPos >= limit()) {
                ended = true
                // when this fires on the clock, the line has read every frame
                // written before it.
                events.add(Event.Ended(outIndex))
            }
            // After a wrap, renders again from the loop start, or a silent block once ended.
            return render(out)
        }

        private fun wrapAfter() {
            if (loopStart >= 0 && loopEnd > loopStart) {
                // frame -1: fires on the next tick.
                events.add(Event.LoopRestart())
                srcPos = loopStart
                // Clearing stretching makes the stretched path re-prime at the loop start instead
                // of carrying on.
                stretching = false
                loopCountIn?.let { beats -> startCountIn(beats) }
            } else {
                ended = true
                events.add(Event.Ended(outIndex))
            }
        }

        // ---- mixing ----

        private fun mixStems(dst: FloatArray, start: Long, count: Int) {
            if (count <= 0) {
                return
            }
            for (i in stems.indices) {
                val from = gainsCurrent.getOrElse(i) { 1f }
                val to = gainsTarget.getOrElse(i) { 1f }
                stems[i].mixInto(dst, 0, start, count, to, from)
                if (i < gainsCurrent.size) {
                    // After one block the stem sits at its target, so a change is passed as a
                    // from/to pair exactly once. Missing entries read as unity gain.
                    gainsCurrent[i] = to
                }
            }
        }

        /** Queue any beats this block crosses, from the engine's own grid.
         *  Stretched time offsets by rate, so the beats are where they'd be
         *  played at this speed. */
        private fun clicks(out: FloatArray, songStart: Double, rate: Double, n: Int) {
            val times = beatTimes
            // A zero or negative rate would make the beat offsets below meaningless.
            if (times.isEmpty() || rate <= 0) {
                return
            }
            val s0 = songStart / sampleRate
            val s1 = (songStart + n * rate) / sampleRate
            // beats at the loop end are skipped: the wrap plays the loop start
            // right there.
            val limit = if (loopEnd > loopStart && loopStart >= 0) loopEnd.toDouble() / sampleRate else Double.MAX_VALUE
            var i = lowerBound(times, s0)
            while (i < times.size && times[i] < s1) {
                // Beats within 10 ms of the loop end are skipped.
                if (times[i] < limit - 0.01) {
                    // Output frame of the beat, relative to this block's start. With a beat at 2.0
                    // s, 44100 Hz, songStart 87000 and rate 0.5, it lands (88200 − 87000) / 0.5 =
                    // 2400 frames after outIndex. outIndex is still at the block start here
                    // because the callers advance it after this call.
                    val at = outIndex + ((times[i] * sampleRate - songStart) / rate).toLong()
                    voices.add(Voice(if (beatAccents[i]) accent else beat, at))
                }
                i++
            }
        }

        private fun mixVoices(out: FloatArray, n: Int) {
            if (voices.isEmpty()) {
                return
            }
            val it = voices.iterator()
            while (it.hasNext()) {
                val v = it.next()
                val offset = v.at - outIndex
                // voices starting after this block wait for a later one.
                if (offset >= n) {
                    continue
                }
                // A negative offset means the voice began in an earlier block; src resumes where
                // it left off.
                val src = max(0L, -offset).toInt()
                val dst = max(0L, offset).toInt()
                val take = minOf(n - dst, v.samples.size - src)
                for (k in 0 until take) {
                    val s = v.samples[src + k]
                    out[(dst + k) * 2] += s
                    out[(dst + k) * 2 + 1] += s
                }
                // A voice is dropped only once all its samples have been mixed.
                if (src + take >= v.samples.size) {
                    it.remove()
                }
            }
        }
    }

    private sealed class Event {
        abstract val frame: Long

        data class CountInBeat(override val frame: Long, val index: Int, val of: Int) : Event()

        data class CountInEnd(override val frame: Long) : Event()

        data class LoopRestart(override val frame: Long = -1) : Event()

        data class Ended(override val frame: Long) : Event()
    }

    /**
     * Mono samples, added equally to both channels.
     */
    private class Voice(val samples: FloatArray, val at: Long)

    /** The schedule at one edge: where the renderer was, and how fast, when
     *  the line had read this many frames. */
    private class Mark(var out: Long, var song: Double, var rate: Double)

    /**
     * Renders blocks and writes only what the line has room for, so it never
     * blocks in write; when the line is full it sleeps briefly and retries.
     */
    private inner class RenderThread : Thread("RiffalongAudio") {
        @Volatile
        private var alive = true

        private val block = FloatArray(BLOCK * 2)
        private val bytes = ByteArray(BLOCK * 4)
        private var everWritten = false

        private fun toBytes(from: FloatArray, start: Int, frames: Int) {
            val g = masterGain
            for (i in 0 until frames * 2) {
                val s = (from[start * 2 + i] * g).coerceIn(-1f, 1f)
                // s is clamped to ±1, so v stays within ±32767. For example, 0.5 becomes 16383,
                // written as 0xFF, 0x3F.
                val v = (s * Short.MAX_VALUE).toInt()
                bytes[i * 2] = v.toByte()
                bytes[i * 2 + 1] = (v shr 8).toByte()
            }
        }

        fun finish() {
            alive = false
            synchronized(lock) { lock.notifyAll() }
            // Waits at most 500 ms for the thread to exit.
            join(500)
        }

        override fun run() {
            // The render thread runs at top priority so the line is kept fed.
            priority = MAX_PRIORITY
            var pending = 0
            var written = 0
            var generation = -1
            while (alive) {
                var wait = false
                // the notifies take the lock too, so a change between the
                // check and the wait can't be missed.
                synchronized(lock) {
                    while (alive && !engine.playing) {
                        lock.wait()
                        // A block rendered before the pause is discarded; the next render starts
                        // from the engine's new state.
                        pending = 0
                    }
                    if (!alive) {
                        return
                    }
                    // a flush happened since this block was rendered: drop it.
                    if (generation != engine.generation) {
                        pending = 0
                    }
                    if (pending == 0) {
                        pending = engine.render(block)
                        written = 0
                        generation = engine.generation
                    }
                    // With no line the thread exits.
                    val line = track ?: return
                    val free = line.available()
                    // a completely empty line after the first write is an underrun.
                    if (free >= line.bufferSize && everWritten) {
                        underruns++
                    }
                    // Four bytes per stereo 16-bit frame. Never writes more than the line has room
                    // for, so write doesn't block.
                    val n = minOf(free / 4, pending - written)
                    if (n > 0) {
                        if (written == 0) {
                            // The tap sees each block once, with its full frame count, before its
                            // first write.
                            tap?.invoke(block, pending)
                        }
                        toBytes(block, written, n)
                        line.write(bytes, 0, n * 4)
                        written += n
                        everWritten = true
                    }
                    if (written >= pending) {
                        pending = 0
                    } else {
                        wait = true
                    }
                }
                if (wait) {
                    // Sleeps outside the lock so setters aren't held up while the line drains.
                    Thread.sleep(4)
                }
            }
        }
    }

    private companion object {
        const val CHANNELS = 2
        const val BLOCK = 1024

        // how long the line may stop consuming before playback counts as
        // interrupted.
        private const val STALL_MS = 2_500L
    }
}
