/*
 * Writes each stem's planar frames to its own stereo WAV file, named after its source, in the
 * given directory. The stems at index i go to writer i, and close finishes every writer.
 */
package biz.evvifen.riffalong.separation

import biz.evvifen.riffalong.audio.WavWriter
import biz.evvifen.riffalong.core.StemSink
import java.io.File

/** Streams separator output straight to one stereo WAV file per stem. */
class WavStemSink(
    directory: File,
    sources: List<String>,
    sampleRate: Int = 44100,
) : StemSink, AutoCloseable {
    private val writers: List<WavWriter> = sources.map {
        directory.mkdirs()
        WavWriter(File(directory, "$it.wav"), sampleRate, 2, true)
    }

    override fun append(stems: List<FloatArray>, frames: Int) {
        // Nothing is written for empty or negative frame counts.
        if (frames <= 0) return
        stems.forEachIndexed { i, planar -> writers[i].writePlanar(planar, frames) }
    }

    override fun close() = writers.forEach { it.close() }
}
