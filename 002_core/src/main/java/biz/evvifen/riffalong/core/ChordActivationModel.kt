package biz.evvifen.riffalong.core

/** The chord model's forward pass. */
interface ChordActivationModel {
    /** Per-frame chord-class posteriors for a contiguous CQT tile. */
    fun probabilities(cqt: FloatArray, frames: Int): ChordProbabilities
}
