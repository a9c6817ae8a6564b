package biz.evvifen.riffalong.analysis

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.nio.channels.FileChannel
import kotlin.io.use

/**
 * Loads and drives the bundled ONNX models.
 *
 * They load from the APK's assets and are memory-mapped straight from inside the APK.
 */
internal object OnnxAnalysisModels {

    /** A model was not bundled in this build. */
    class ModelNotBundled(name: String) : Exception("$name is missing from this build.")

    fun session(context: Context, name: String): OrtSession {
        val options = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setIntraOpNumThreads(2)
            setInterOpNumThreads(1)
        }
        /**
         * openFd works only for an asset stored uncompressed; any failure here is reported as the
         * model not being bundled.
         */
        val descriptor = try {
            context.assets.openFd("models/$name.onnx")
        } catch (_: Throwable) {
            options.close()
            throw ModelNotBundled(name)
        }

        /**
         * The descriptor and channel are closed once the session exists; the mapping stays valid
         * after its channel closes.
         */
        return options.use { descriptor.use { fd ->
            FileInputStream(fd.fileDescriptor).channel.use { channel ->
                val buffer = channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
                OrtEnvironment.getEnvironment().createSession(buffer, options)
            }
        } }
    }

    /** A float tensor of [shape] over [values]. */
    fun tensor(values: FloatArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), FloatBuffer.wrap(values), shape)

    /** The float contents of the output named [name]. */
    fun floats(result: OrtSession.Result, name: String): FloatArray {
        val tensor = result.get(name).orElseThrow { IllegalStateException("missing model output $name") } as OnnxTensor
        val buffer = tensor.floatBuffer
        // The output is copied out, so the array stays usable after the result is closed.
        return FloatArray(buffer.remaining()).also(buffer::get)
    }
}
