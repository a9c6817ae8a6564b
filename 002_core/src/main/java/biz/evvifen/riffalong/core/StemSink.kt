package biz.evvifen.riffalong.core

/** Receives separated stems incrementally — see [StemSeparator.separate]. */
interface StemSink {
    /**
     * Called once per finished chunk, in order, with one array per source
     * (same ordering as [HTDemucsConfiguration.sources]), each holding
     * [frames] frames per channel, one channel after another. The arrays
     * may be reused between calls.
     */
    fun append(
        stems: List<FloatArray>,
        frames: Int,
    )
}
