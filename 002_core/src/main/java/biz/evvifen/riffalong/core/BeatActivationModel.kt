package biz.evvifen.riffalong.core

/**
 * Turns a spectrogram into per-frame beat and downbeat activations.
 */
interface BeatActivationModel {
    /**
     * Per-frame beat and downbeat activations for [spectrogram].
     */
    fun activations(spectrogram: FloatArray): Activations

    /**
     * The component functions let callers write val (beat, downbeat) = model.activations(s).
     */
    class Activations(val beat: FloatArray, val downbeat: FloatArray) {
        operator fun component1(): FloatArray = beat
        operator fun component2(): FloatArray = downbeat
    }
}
