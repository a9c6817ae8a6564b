/*
 * Runs a six-source HTDemucs ONNX model on the CPU through ONNX Runtime, turning one segment's
 * waveform and spectrogram into the model's first two outputs. The constructor opens the session
 * from a model file under the assets root. It then allocates direct float buffers once and wraps
 * them in input and output tensors. Each predict call copies its inputs into those buffers, runs
 * with the output tensors bound so that results land in the output buffers, and copies them into
 * new arrays. Overlapping predict calls would overwrite each other's buffers. Close releases the
 * tensors before the session.
 */
package biz.evvifen.riffalong.separation

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import biz.evvifen.riffalong.core.HTDemucsConfiguration
import biz.evvifen.riffalong.core.StemSeparationModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.ranges.coerceAtLeast

class OnnxHTDemucsModel(context: Context, threads: Int = defaultThreads) :
    StemSeparationModel, AutoCloseable {
    override val configuration = HTDemucsConfiguration.htdemucs6s

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment().apply { setTelemetry(false) }
    private val session: OrtSession

    private val inputNames: List<String>
    private val outputNames: List<String>

    // Reused direct buffers and output tensors, allocated once for the session.
    private val mixBuffer: FloatBuffer
    private val specBuffer: FloatBuffer
    private val outputShapes: List<LongArray> // per output
    private val outputBuffers: List<FloatBuffer>
    private val mixTensor: OnnxTensor
    private val specTensor: OnnxTensor
    private val outputTensors: List<OnnxTensor>

    init {
        val options = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setIntraOpNumThreads(threads)
            setInterOpNumThreads(1)
            setMemoryPatternOptimization(false)
            setCPUArenaAllocator(false)
        }
        session = options.use { env.createSession(File(context.assets.root, "models/htdemucs_6s.onnx").path, it) }
        inputNames = session.inputNames.toList()
        outputNames = session.outputNames.toList()

        mixBuffer = direct(configuration.channels * configuration.segment)
        // The size matches the spectrogram tensor shape [1, 2*channels, bins, frames] created
        // below.
        specBuffer = direct(2 * configuration.channels * configuration.bins * configuration.frames)

        // Shapes come from the model's metadata, so the output buffers fit whatever the model
        // declares.
        outputShapes = outputNames.map { name ->
            val shape = (session.outputInfo.getValue(name).info as TensorInfo).shape
            // Dynamic dimensions (negative) are fixed to 1.
            shape.map { if (it < 0) 1L else it }.toLongArray()
        }
        // The element count is the product of the dimensions, e.g. [1, 4, 2, 10] gives 80 floats
        // (320 bytes).
        outputBuffers = outputShapes.map { shape -> direct(shape.fold(1L) { a, b -> a * b }.toInt()) }

        mixTensor = OnnxTensor.createTensor(
            env, mixBuffer,
            longArrayOf(1, configuration.channels.toLong(), configuration.segment.toLong()),
        )
        specTensor = OnnxTensor.createTensor(
            env, specBuffer,
            longArrayOf(1, (2 * configuration.channels).toLong(), configuration.bins.toLong(),
                configuration.frames.toLong()),
        )
        outputTensors = outputBuffers.mapIndexed { i, buf ->
            OnnxTensor.createTensor(env, buf, outputShapes[i])
        }
    }

    override fun predict(waveform: FloatArray, spectrogram: FloatArray): StemSeparationModel.Prediction {
        // A clear resets the position to 0 and the limit to capacity before the copy. A rewind
        // then lets the tensor read from the start. A longer array throws BufferOverflowException,
        // and a shorter one leaves the previous call's values in the rest of the buffer.
        mixBuffer.clear(); mixBuffer.put(waveform); mixBuffer.rewind()
        specBuffer.clear(); specBuffer.put(spectrogram); specBuffer.rewind()

        val start = System.nanoTime()
        // Inputs are matched by position: the first declared input gets the waveform and the
        // second gets the spectrogram.
        val inputs = mapOf(inputNames[0] to mixTensor, inputNames[1] to specTensor)
        val outputs = (outputNames zip outputTensors).toMap()

        // Passing the output map makes the run write into the preallocated tensors, which fills
        // outputBuffers in place.
        session.run(inputs, outputs)
        if (System.getProperty("riffalong.debug") != null) {
            println("CHUNK ${(System.nanoTime() - start) / 1_000_000} ms")
        }

        // Only the first two model outputs are returned.
        return StemSeparationModel.Prediction(
            toArray(outputBuffers[0]),
            toArray(outputBuffers[1]),
        )
    }

    override fun close() {
        (outputTensors + mixTensor + specTensor).forEach { it.close() }
        session.close()
    }

    /**
     * The copy always takes the full capacity, and the rewind afterwards leaves the buffer at
     * position 0 for the next run.
     */
    private fun toArray(buffer: FloatBuffer): FloatArray {
        val out = FloatArray(buffer.capacity())
        buffer.rewind(); buffer.get(out); buffer.rewind()
        return out
    }

    /**
     * Each float takes 4 bytes, stored in native byte order.
     */
    private fun direct(floats: Int): FloatBuffer =
        ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    companion object {
        // One core is left free, e.g. 8 processors give 7, and a single processor gives 0, which
        // is raised to 1.
        val defaultThreads: Int
            get() = (Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1)
    }
}
