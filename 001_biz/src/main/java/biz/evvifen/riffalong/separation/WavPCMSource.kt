package biz.evvifen.riffalong.separation

import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.core.PCMSource
import java.io.File

/** A [PCMSource] view over a WAV file, reading frames on demand. */
class WavPCMSource(file: File) : PCMSource {
    /**
     * The file is opened once at construction; frame and channel counts come from it.
     */
    private val wav = WavFile.open(file)
    override val frameCount = wav.frameCount
    override val channelCount = wav.channels
    override fun read(start: Int, count: Int): FloatArray =
        wav.readPlanar(start.toLong(), count)
}
