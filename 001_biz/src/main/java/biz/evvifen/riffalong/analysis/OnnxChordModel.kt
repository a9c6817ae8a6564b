/*
 * Turns a CQT of frames × 252 values into chord probabilities using the bundled "chordnet" ONNX
 * model. The session opens in the constructor, so a missing model fails there, and close releases
 * it. Each call runs one tensor through the session and copies every output named in HEADS into
 * ChordProbabilities.
 */
package biz.evvifen.riffalong.analysis

import android.content.Context
import biz.evvifen.riffalong.core.ChordActivationModel
import biz.evvifen.riffalong.core.ChordProbabilities

/**
 * The chord recognizer on the device: one "chordnet" model with an output per head in [HEADS].
 */
class OnnxChordModel(context: Context) : ChordActivationModel, AutoCloseable {

    private val session = OnnxAnalysisModels.session(context, "chordnet")

    /**
     * cqt is expected to hold frames × 252 floats, matching the tensor shape declared below.
     */
    override fun probabilities(cqt: FloatArray, frames: Int): ChordProbabilities {
        // Input shape: one batch of [frames] frames by 252 bins.
        OnnxAnalysisModels.tensor(cqt, longArrayOf(1, frames.toLong(), 252)).use { input ->
            session.run(mapOf("cqt" to input), HEADS.toSet()).use { result ->
                val activations = HEADS.map { OnnxAnalysisModels.floats(result, it) }
                return ChordProbabilities(
                    frames = frames,
                    triad = activations[0],
                    bass = activations[1],
                    seventh = activations[2],
                    ninth = activations[3],
                    eleventh = activations[4],
                    thirteenth = activations[5],
                )
            }
        }
    }

    override fun close() = session.close()

    private companion object {
        // Order matters: probabilities copies the outputs by position in this list, so reordering
        // it would swap fields.
        val HEADS = listOf("triad", "bass", "seventh", "ninth", "eleventh", "thirteenth")
    }
}
