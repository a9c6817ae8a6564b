package biz.evvifen.riffalong.core

/**
 * The seam between stem separation and the model that implements it: hand
 * off one padded segment (as PCM and as spectrogram), get the model's two
 * raw outputs back, and [StemSeparator] does the rest.
 */
interface StemSeparationModel {
    /**
     * StemSeparator reads channels, segment, sources, hop, fftSize, bins and frames from here, so
     * the model's tensor shapes must agree with it.
     */
    val configuration: HTDemucsConfiguration

    /**
     * Run both branches on one segment. [waveform]: PCM laid out
     * `(C, segment)` and flattened. [spectrogram]: the interleaved
     * spectrogram of exactly that segment. Returns the frequency-branch
     * output and the time-branch waveform `(S*C, segment)` as flat
     * row-major arrays.
     */
    fun predict(
        waveform: FloatArray,
        spectrogram: FloatArray,
    ): Prediction

    class Prediction(
        val frequency: FloatArray,
        val time: FloatArray,
    ) {
        /**
         * These allow `val (frequency, time) = predict(...)` destructuring, as StemSeparator does.
         */
        operator fun component1(): FloatArray = frequency

        operator fun component2(): FloatArray = time
    }
}
