package biz.evvifen.riffalong.core

/// Tensor geometry baked into the Demucs ONNX export. The exported graph takes
/// a fixed mixture shape and a fixed normalized-spectrogram shape; we always
/// run it at exactly these sizes.
data class HTDemucsConfiguration(
    val sampleRate: Int,
    val channels: Int,
    /// Samples per window along time.
    val segment: Int,
    /// Hop size in samples; one STFT frame per `hop` samples (sans padding).
    val hop: Int,
    /// FFT size; we keep the lowest `fftSize/2` bins.
    val fftSize: Int,
    /// Source names in the order the model emits them.
    val sources: List<String>,
) {
    /**
     * Drops the Nyquist bin, so an FFT size of 4_096 gives 2_048 bins.
     */
    val bins: Int get() = fftSize / 2
    /**
     * Ceiling division, so a partial last hop still gets a frame: 343_980 samples at hop 1_024
     * give 336 frames.
     */
    val frames: Int get() = (segment + hop - 1) / hop

    companion object {
        val htdemucs = HTDemucsConfiguration(
            sampleRate = 44_100,
            channels = 2,
            segment = 343_980,
            hop = 1_024,
            fftSize = 4_096,
            sources = listOf("drums", "bass", "other", "vocals"),
        )

        /// HT-Demucs 6s: same tensor geometry, six stems (adds guitar + piano).
        val htdemucs6s = HTDemucsConfiguration(
            sampleRate = 44_100,
            channels = 2,
            segment = 343_980,
            hop = 1_024,
            fftSize = 4_096,
            sources = listOf("drums", "bass", "other", "vocals", "guitar", "piano"),
        )
    }
}
