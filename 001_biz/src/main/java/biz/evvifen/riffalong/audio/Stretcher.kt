package biz.evvifen.riffalong.audio

import biz.evvifen.riffalong.core.RealFFT
import biz.evvifen.riffalong.core.makeRealFFT
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Time-stretch and pitch-shift of interleaved float audio, for one stream of [channels] channels.
 *
 * A phase vocoder with identity phase locking stretches time by ratio ÷ rate, where ratio is
 * 2^([transpose]/12); a windowed-sinc resampler then reads that result ratio times faster, which
 * gives back the duration the rate asks for with the pitch moved by [transpose] semitones. All
 * channels share one phase rotation per spectral peak, so the stereo image holds.
 *
 * The rate is whatever [process] is given: inputFrames ÷ outputFrames. The first output frame of a
 * [process] call plays the input that lies [inputLatency] + [outputLatency] × rate frames behind
 * the end of what was fed before that call.
 */
class Stretcher(private val channels: Int, sampleRate: Int) : AutoCloseable {
    /** FFT length: the largest power of two within 0.1 s, 4096 at 44100 Hz. */
    private val size = Integer.highestOneBit(max(256, sampleRate / 10))
    private val half = size / 2

    /** Synthesis hop: eight windows overlap at every output sample. */
    private val hop = size / OVERLAP
    private val fft: RealFFT = makeRealFFT(size)

    /** Periodic Hann, used both to analyse and to overlap-add. */
    private val window = FloatArray(size) { (0.5 - 0.5 * cos(TWO_PI * it / size)).toFloat() }

    /**
     * The synthesis window with the overlap-add gain divided out. Hann² summed over 8 hops is 3,
     * so this is the window over 3.
     */
    private val synthesis: FloatArray

    /** Semitones the pitch is moved by; duration is untouched. Applied from the next block. */
    var transpose: Int = 0
        set(value) {
            field = value
            ratio = 2.0.pow(value.coerceIn(-MAX_SEMITONES, MAX_SEMITONES) / 12.0)
            // Reading faster than the stretched stream would fold its top octave down, so the
            // resampler's cutoff drops to the new Nyquist. Slower reads only interpolate.
            cutoff = if (ratio > 1.0) CUTOFF / ratio else 1.0
            taps = ceil(HALF_TAPS / cutoff).toInt()
        }

    /** Read speed through the stretched stream: 2^(transpose/12). */
    private var ratio = 1.0
    private var cutoff = 1.0

    /** Resampler half-width in stretched samples. */
    private var taps = HALF_TAPS

    /**
     * Input frames read ahead of the newest analysis window's centre: half a window, 2048 at
     * 44100 Hz. [seek] wants this many.
     */
    val inputLatency: Int
        get() = half

    /**
     * Output frames between a grain being placed and it reaching the output: half a window plus
     * the resampler's reach, measured in output frames. 2064 at 44100 Hz with no transpose.
     */
    val outputLatency: Int
        get() = ceil((half + taps) / ratio).toInt()

    // ---- input, in stream frames (frame 0 is the first one given to seek) ----

    private var inputs = Array(channels) { FloatArray(size * 4) }
    private var inputStart = 0L // stream frame held at index 0
    private var fed = 0L // stream frames given so far

    // ---- stretched stream, in its own samples ----

    private var stretched = Array(channels) { FloatArray(size * 8) }
    private var stretchedStart = 0L // stretched sample held at index 0
    private var nextGrain = 0L // centre of the next grain to overlap-add
    private var lastCentre = NONE // input frame the previous grain was analysed around
    private var readAt = 0.0 // stretched position of the next output frame

    // ---- spectra ----

    private val re = Array(channels) { FloatArray(half + 1) }
    private val im = Array(channels) { FloatArray(half + 1) }
    private val lastRe = Array(channels) { FloatArray(half + 1) } // previous analysis
    private val lastIm = Array(channels) { FloatArray(half + 1) }
    private val outRe = Array(channels) { FloatArray(half + 1) } // previous synthesis
    private val outIm = Array(channels) { FloatArray(half + 1) }
    private val power = FloatArray(half + 1)
    private val rotRe = FloatArray(half + 1)
    private val rotIm = FloatArray(half + 1)
    private val peaks = IntArray(half + 1)
    private val frame = FloatArray(size)
    private val sums = FloatArray(channels)
    private var lastRise = false

    init {
        var sum = 0.0
        for (k in 0 until OVERLAP) sum += window[k * hop].toDouble() * window[k * hop]
        synthesis = FloatArray(size) { (window[it] / sum).toFloat() }
        reset()
    }

    /** Forgets all audio: the next output is silence until [seek] or [process] feed more. */
    fun reset() {
        fed = 0L
        inputStart = 0L
        lastCentre = NONE
        lastRise = false
        readAt = 0.0
        // the first grain is the earliest whose window reaches the resampler's furthest read
        // behind output frame 0.
        nextGrain = (Math.floorDiv(-KEEP - half, hop.toLong()) + 1) * hop
        stretchedStart = nextGrain - half
        for (c in 0 until channels) {
            inputs[c].fill(0f)
            stretched[c].fill(0f)
            lastRe[c].fill(0f)
            lastIm[c].fill(0f)
            outRe[c].fill(0f)
            outIm[c].fill(0f)
        }
    }

    /**
     * Starts over at [buffer]'s first frame: its [frames] interleaved frames become the input the
     * next [process] call reads ahead into. Give it [inputLatency] frames so the first block lines
     * up with the latencies. Grains the primed input already covers are made here, spaced for
     * [rate].
     */
    fun seek(buffer: FloatArray, frames: Int, rate: Double) {
        reset()
        append(buffer, frames)
        render(fed - inputLatency - outputLatency * rate, rate, floor(readAt).toLong() + taps)
    }

    /**
     * Takes [inputFrames] interleaved frames from [input] and writes exactly [outputFrames] to
     * [output]. Their ratio is the playback rate for this block.
     */
    fun process(input: FloatArray, inputFrames: Int, output: FloatArray, outputFrames: Int) {
        // where the block's first output frame sits in the input, from what was fed before it.
        val rate = if (outputFrames > 0) inputFrames.toDouble() / outputFrames else 0.0
        val anchor = fed - inputLatency - outputLatency * rate
        append(input, inputFrames)
        if (outputFrames <= 0) {
            return
        }
        render(anchor, rate, floor(readAt + (outputFrames - 1) * ratio).toLong() + taps)
        resample(output, outputFrames)
    }

    /** Drops the working buffers back to their starting size. */
    override fun close() {
        inputs = Array(channels) { FloatArray(size * 4) }
        stretched = Array(channels) { FloatArray(size * 8) }
        reset()
    }

    private fun append(src: FloatArray, frames: Int) {
        if (frames <= 0) {
            return
        }
        val used = (fed - inputStart).toInt()
        if (used + frames > inputs[0].size) {
            // Grains only move forward, so nothing before the last window is read again.
            val keep = if (lastCentre == NONE) inputStart else max(inputStart, min(fed, lastCentre - half))
            val drop = (keep - inputStart).toInt()
            val left = used - drop
            val grow = left + frames > inputs[0].size
            for (c in 0 until channels) {
                val to = if (grow) FloatArray((left + frames) * 2) else inputs[c]
                System.arraycopy(inputs[c], drop, to, 0, left)
                inputs[c] = to
            }
            inputStart = keep
        }
        val at = (fed - inputStart).toInt()
        for (n in 0 until frames) {
            for (c in 0 until channels) inputs[c][at + n] = src[n * channels + c]
        }
        fed += frames
    }

    /**
     * Overlap-adds grains until stretched samples up to [until] are complete. Stretched position s
     * plays input frame [anchor] + (s − readAt) × rate ÷ ratio, never past what has been fed.
     */
    private fun render(anchor: Double, rate: Double, until: Long) {
        val scale = rate / ratio
        while (nextGrain - half <= until) {
            val wanted = anchor + (nextGrain - readAt) * scale
            var centre = min(floor(wanted + 0.5).toLong(), fed - half)
            if (lastCentre != NONE) {
                centre = max(centre, lastCentre)
            }
            grain(centre)
            nextGrain += hop
        }
    }

    /** Analyses the input around [centre] and adds the phase-adjusted window at [nextGrain]. */
    private fun grain(centre: Long) {
        val step = if (lastCentre == NONE) -1 else (centre - lastCentre).toInt()
        lastCentre = centre
        val from = centre - half
        if (from + size <= 0) {
            // wholly before the stream: silence, and nothing to carry phase from.
            for (c in 0 until channels) {
                lastRe[c].fill(0f); lastIm[c].fill(0f); outRe[c].fill(0f); outIm[c].fill(0f)
            }
            lastRise = false
            return
        }
        val rise = analyse(from, step)
        // a sharp rise in the window's second half resets phases once, so the attack stays
        // tight instead of smeared across the overlapping grains.
        val reset = rise && !lastRise && step > 0
        lastRise = rise
        rotations(step, reset)
        synthesise()
    }

    /**
     * Windows and transforms each channel. True when the stretch just after the centre is much
     * louder than the one before it; each is a hop long, or [step] when grains are further apart.
     */
    private fun analyse(from: Long, step: Int): Boolean {
        var before = 0.0
        var after = 0.0
        val reach = step.coerceIn(hop, half)
        val skip = max(0L, min(size.toLong(), inputStart - from)).toInt()
        for (c in 0 until channels) {
            val buf = inputs[c]
            val base = (from - inputStart).toInt()
            frame.fill(0f, 0, skip)
            var prev = if (skip > 0) 0f else buf[base]
            for (n in skip until size) {
                val v = buf[base + n]
                // the first difference weights energy towards the top, where attacks show.
                val d = v - prev
                prev = v
                if (n >= half - reach && n < half) {
                    before += d * d
                } else if (n >= half && n < half + reach) {
                    after += d * d
                }
                frame[n] = v * window[n]
            }
            fft.forward(frame, re[c], im[c])
        }
        return after > RISE * before && after > reach * channels * QUIET
    }

    /** Fills rotRe/rotIm: one unit rotation per peak, shared by the bins around it. */
    private fun rotations(step: Int, reset: Boolean) {
        for (b in 0..half) {
            var p = 0f
            for (c in 0 until channels) p += re[c][b] * re[c][b] + im[c][b] * im[c][b]
            power[b] = p
        }
        if (step < 0 || reset) {
            rotRe.fill(1f)
            rotIm.fill(0f)
            return
        }
        var count = 0
        for (b in 0..half) {
            val p = power[b]
            if ((b == 0 || p > power[b - 1]) && (b == half || p >= power[b + 1]) && p > 0f) {
                peaks[count++] = b
            }
        }
        if (count == 0) {
            rotRe.fill(1f)
            rotIm.fill(0f)
            return
        }
        var start = 0
        for (i in 0 until count) {
            val peak = peaks[i]
            // the region runs to the quietest bin before the next peak.
            var end = half + 1
            if (i + 1 < count) {
                end = peak + 1
                for (b in peak + 1 until peaks[i + 1]) if (power[b] < power[end]) end = b
            }
            rotation(peak, step)
            val r = rotRe[peak]
            val q = rotIm[peak]
            for (b in start until end) {
                rotRe[b] = r
                rotIm[b] = q
            }
            start = end
        }
    }

    /**
     * The peak's phase advances from last grain's output by its measured frequency times the
     * synthesis hop; the rotation takes the analysis phase there. The loudest channel measures.
     */
    private fun rotation(b: Int, step: Int) {
        var ch = 0
        var most = -1f
        for (c in 0 until channels) {
            val p = re[c][b] * re[c][b] + im[c][b] * im[c][b]
            if (p > most) {
                most = p
                ch = c
            }
        }
        val xr = re[ch][b].toDouble()
        val xi = im[ch][b].toDouble()
        val pr = lastRe[ch][b].toDouble()
        val pi = lastIm[ch][b].toDouble()
        val yr = outRe[ch][b].toDouble()
        val yi = outIm[ch][b].toDouble()
        val x = sqrt(xr * xr + xi * xi)
        val y = sqrt(yr * yr + yi * yi)
        if (x < TINY || y < TINY) {
            // nothing to carry on from: keep the analysis phase.
            rotRe[b] = 1f
            rotIm[b] = 0f
            return
        }
        val bin = TWO_PI * b / size
        var omega = bin
        if (step > 0) {
            // measured phase change less the bin's own, wrapped, gives the offset from the bin.
            val turned = atan2(xi * pr - xr * pi, xr * pr + xi * pi) - bin * step
            omega += (turned - TWO_PI * Math.rint(turned / TWO_PI)) / step
        }
        val advance = omega * hop
        val cr = cos(advance)
        val ci = sin(advance)
        // unit(last output) × unit(conj analysis) × e^(i·advance)
        val ur = (yr * xr + yi * xi) / (x * y)
        val ui = (yi * xr - yr * xi) / (x * y)
        rotRe[b] = (ur * cr - ui * ci).toFloat()
        rotIm[b] = (ur * ci + ui * cr).toFloat()
    }

    /** Rotates each channel's spectrum, transforms back and overlap-adds at [nextGrain]. */
    private fun synthesise() {
        ensureRoom(nextGrain + half)
        val base = (nextGrain - half - stretchedStart).toInt()
        for (c in 0 until channels) {
            val xr = re[c]
            val xi = im[c]
            val yr = outRe[c]
            val yi = outIm[c]
            for (b in 0..half) {
                val r = rotRe[b]
                val q = rotIm[b]
                yr[b] = xr[b] * r - xi[b] * q
                yi[b] = xr[b] * q + xi[b] * r
            }
            fft.inverse(yr, yi, frame)
            val out = stretched[c]
            for (n in 0 until size) out[base + n] += frame[n] * synthesis[n]
            // this grain's analysis is the next one's previous.
            System.arraycopy(xr, 0, lastRe[c], 0, half + 1)
            System.arraycopy(xi, 0, lastIm[c], 0, half + 1)
        }
    }

    /** Makes the stretched buffer reach [end], dropping what the resampler is past. */
    private fun ensureRoom(end: Long) {
        val cap = stretched[0].size
        if (end - stretchedStart <= cap) {
            return
        }
        val keep = max(stretchedStart, floor(readAt).toLong() - KEEP)
        val drop = (keep - stretchedStart).toInt()
        val need = (end - keep).toInt()
        for (c in 0 until channels) {
            val old = stretched[c]
            if (need > cap) {
                val to = FloatArray(need * 2)
                System.arraycopy(old, drop, to, 0, cap - drop)
                stretched[c] = to
            } else {
                System.arraycopy(old, drop, old, 0, cap - drop)
                old.fill(0f, cap - drop, cap)
            }
        }
        stretchedStart = keep
    }

    /** Reads [frames] output frames from the stretched stream, [ratio] samples apart. */
    private fun resample(output: FloatArray, frames: Int) {
        val start = floor(readAt)
        if (ratio == 1.0 && readAt == start) {
            // no transpose and on a sample: a straight copy.
            val base = (start.toLong() - stretchedStart).toInt()
            for (c in 0 until channels) {
                val src = stretched[c]
                for (j in 0 until frames) output[j * channels + c] = src[base + j]
            }
            readAt += frames
            return
        }
        val k = taps
        val fc = cutoff * TABLE_RES
        for (j in 0 until frames) {
            val s = readAt + j * ratio
            val whole = floor(s)
            val frac = s - whole
            val base = (whole.toLong() - stretchedStart).toInt()
            sums.fill(0f)
            var norm = 0f
            for (t in -k + 1..k) {
                val u = abs(frac - t) * fc
                val i = u.toInt()
                if (i >= KERNEL.size - 1) {
                    continue
                }
                val w = (KERNEL[i] + (KERNEL[i + 1] - KERNEL[i]) * (u - i)).toFloat()
                norm += w
                for (c in 0 until channels) sums[c] += w * stretched[c][base + t]
            }
            // dividing by the weights' sum keeps the gain at exactly 1 at every fraction.
            val g = if (norm != 0f) 1f / norm else 0f
            for (c in 0 until channels) output[j * channels + c] = sums[c] * g
        }
        readAt += frames * ratio
    }

    private companion object {
        const val OVERLAP = 8
        const val MAX_SEMITONES = 24

        /** Resampler reach either side, in cycles of its cutoff. */
        const val HALF_TAPS = 16
        const val TABLE_RES = 256

        /** Fraction of the new Nyquist the resampler passes when it reads faster. */
        const val CUTOFF = 0.95

        /** Stretched samples kept behind the read point: past the widest reach, 68 at +24. */
        const val KEEP = 72L

        /** Second-half to first-half energy of the differenced input that counts as an attack. */
        const val RISE = 8.0

        /** Mean squared difference below which a window is too quiet to have an attack. */
        const val QUIET = 1e-7

        const val TINY = 1e-9
        const val TWO_PI = 2.0 * PI
        const val NONE = Long.MIN_VALUE

        /** Blackman-windowed sinc, sampled TABLE_RES times per unit out to HALF_TAPS. */
        val KERNEL = DoubleArray(HALF_TAPS * TABLE_RES + 2) {
            val u = it.toDouble() / TABLE_RES
            if (u >= HALF_TAPS) {
                0.0
            } else {
                val sinc = if (it == 0) 1.0 else sin(PI * u) / (PI * u)
                val x = u / HALF_TAPS
                sinc * (0.42 + 0.5 * cos(PI * x) + 0.08 * cos(TWO_PI * x))
            }
        }
    }
}
