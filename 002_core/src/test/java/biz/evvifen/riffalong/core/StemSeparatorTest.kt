/*
 * Drives StemSeparator with a model that hands the input straight back: "keys" through its
 * spectrogram output and "voice" through its waveform output. The separated stems should therefore
 * match the input. The tests check chunked streaming to a StemSink with progress, and that
 * cancelling after two chunks keeps what was appended. They also check the overlap weights and
 * chunk offsets.
 */
package biz.evvifen.riffalong.core

import biz.evvifen.riffalong.core.Synth.tones
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class StemSeparatorTest {
    /**
     * 2048-frame segments at 8000 Hz keep each run to a few chunks of 0.9 s of stereo audio.
     */
    private val configuration = HTDemucsConfiguration(
        sampleRate = 8000, channels = 2, segment = 2048, hop = 128, fftSize = 512, sources = listOf("keys", "voice"),
    )

    /** "keys" comes back through the spectrogram branch and "voice" through the waveform branch. */
    private val model = object : StemSeparationModel {
        override val configuration = this@StemSeparatorTest.configuration
        override fun predict(waveform: FloatArray, spectrogram: FloatArray) = StemSeparationModel.Prediction(
            frequency = spectrogram + FloatArray(spectrogram.size),
            time = FloatArray(waveform.size) + waveform,
        )
    }

    /**
     * 0.9 s at 8000 Hz is 7200 samples. The right channel is half the left plus 0.05, appended
     * after it, so the channels are stored one after the other.
     */
    private val stereo = Synth.silence(0.9, 8000.0).tones(listOf(220.0, 330.0), 0.0, 0.9, 0.2, 8000.0)
        .let { left -> left + FloatArray(left.size) { left[it] * 0.5f + 0.05f } }

    @Test
    fun `separation streams every chunk's stems to the sink with progress`() {
        val sink = InMemoryStemSink(2, 2)
        val progress = mutableListOf<Int>()
        val appended = mutableListOf<Int>()
        val source = InMemoryPCMSource(stereo, 2)
        StemSeparator(model).separate(source, object : StemSink {
            override fun append(stems: List<FloatArray>, frames: Int) {
                appended += frames
                sink.append(stems, frames)
            }
        }, progress = { progress += it.completedChunks; assertEquals(5, it.totalChunks) })

        // Progress reports 0 before the first chunk and then once after each of the five chunks.
        assertEquals(listOf(0, 1, 2, 3, 4, 5), progress)
        // Chunks advance 1536 frames, 2048 × 0.75, and the last one appends the remaining 1056: 4
        // × 1536 + 1056 = 7200.
        assertEquals(listOf(1536, 1536, 1536, 1536, 1056), appended)
        val (keys, voice) = sink.stems
        for (c in 0..1) {
            // Channel c of the input is the c-th block of 7200 samples.
            val input = stereo.copyOfRange(c * 7200, (c + 1) * 7200)
            assertArrayEquals(input, voice[c], 1e-4f)
            // The spectrogram round trip is exact but for the segment's outer frames.
            assertArrayEquals(input.copyOfRange(300, 6900), keys[c].copyOfRange(300, 6900), 0.02f)
        }
    }

    @Test
    fun `cancelling stops before the next chunk and keeps what was appended`() {
        val sink = InMemoryStemSink(2, 2)
        var chunks = 0
        assertThrows(SeparationCancelled::class.java) {
            // Once progress reports two completed chunks, isCancelled turns true and separate
            // throws before the third chunk.
            StemSeparator(model).separate(InMemoryPCMSource(stereo, 2), sink, progress = { chunks = it.completedChunks },
                isCancelled = { chunks == 2 })
        }
        // The two finished chunks, 2 × 1536 frames, stay in the sink.
        assertEquals(2 * 1536, sink.stems[0][0].size)
    }

    @Test
    fun `overlapping chunks are weighted by a symmetric ramp`() {
        val weight = StemSeparator.transitionWeight(4)
        assertArrayEquals(floatArrayOf(0.5f, 1f, 1f, 0.5f), weight)
        // For length 5 the weights rise by thirds to 1 in the middle and fall back.
        assertArrayEquals(floatArrayOf(1 / 3f, 2 / 3f, 1f, 2 / 3f, 1 / 3f), StemSeparator.transitionWeight(5), 1e-6f)
        // With 10 frames, chunks of 8 and overlap 0.25, the step is 8 × 0.75 = 6, so a second
        // chunk at 6 covers the end.
        assertEquals(listOf(0, 6), StemSeparator.chunkOffsets(10, 8, 0.25))
    }
}
