package biz.evvifen.riffalong.analysis

import android.content.Context
import biz.evvifen.riffalong.core.BeatActivationModel

/**
 * The beat tracker on the device, running the bundled "beat_this" model.
 */
class OnnxBeatModel(context: Context) : BeatActivationModel, AutoCloseable {

    /**
     * Throws ModelNotBundled at construction when the asset is absent.
     */
    private val session = OnnxAnalysisModels.session(context, "beat_this")

    /**
     * The spectrogram must hold 1 × 1500 × 128 = 192,000 floats; the tensor and result are closed
     * before returning.
     */
    override fun activations(spectrogram: FloatArray): BeatActivationModel.Activations {
        // Input shape: one batch of 1500 frames by 128 bins.
        OnnxAnalysisModels.tensor(spectrogram, longArrayOf(1, 1500, 128)).use { spect ->
            session.run(mapOf("spect" to spect), setOf("beat", "downbeat")).use { result ->
                return BeatActivationModel.Activations(
                    beat = OnnxAnalysisModels.floats(result, "beat"),
                    downbeat = OnnxAnalysisModels.floats(result, "downbeat"),
                )
            }
        }
    }

    override fun close() = session.close()
}
