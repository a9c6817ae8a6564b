package biz.evvifen.riffalong.core

/**
 * Random-access store of PCM samples.
 */
interface PCMSource {
    /**
     * One frame holds channelCount samples.
     */
    val frameCount: Int
    val channelCount: Int
    fun read(start: Int, count: Int): FloatArray
}
