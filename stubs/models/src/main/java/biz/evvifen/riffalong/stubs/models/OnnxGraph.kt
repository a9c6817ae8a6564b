// Stand-in support: builds the ONNX graphs of the models that stand in for the app's three
// bundled models (see StandInModels.kt) and encodes them as ONNX ModelProto bytes.
package biz.evvifen.riffalong.stubs.models

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One ONNX graph under construction: inputs, constant initializers, nodes in topological order
 * (the order they are added) and outputs. [toModel] encodes it as a ModelProto.
 *
 * A dimension is a [Long] for a fixed size or a [String] for a named dynamic one.
 */
class OnnxGraph(private val name: String) {
    private val inputs = mutableListOf<Protobuf.() -> Unit>()
    private val outputs = mutableListOf<Protobuf.() -> Unit>()
    private val initializers = mutableListOf<Protobuf.() -> Unit>()
    private val nodes = mutableListOf<Protobuf.() -> Unit>()
    private var counter = 0

    /** A float graph input; returns its name. */
    fun input(name: String, vararg dims: Any): String {
        inputs += valueInfo(name, dims)
        return name
    }

    /** Declares the float value [name] a graph output of shape [dims]. */
    fun output(name: String, vararg dims: Any) {
        outputs += valueInfo(name, dims)
    }

    /** A float constant of shape [dims] (empty for a scalar); returns its name. */
    fun floats(values: FloatArray, vararg dims: Int): String {
        require(values.size == dims.fold(1) { a, b -> a * b }) { "shape does not fit the values" }
        return initializer(FLOAT, dims.map { it.toLong() }, Protobuf.littleEndian(values))
    }

    /** A float scalar constant. */
    fun scalar(value: Float): String = floats(floatArrayOf(value))

    /** A 1-D int64 constant, as Slice, Pad, Unsqueeze, Expand and ReduceSum take; returns its name. */
    fun longs(vararg values: Long): String {
        val bytes = ByteBuffer.allocate(values.size * 8).order(ByteOrder.LITTLE_ENDIAN)
            .apply { values.forEach { putLong(it) } }.array()
        return initializer(INT64, listOf(values.size.toLong()), bytes)
    }

    /** An int64 scalar constant, e.g. a Gather index. */
    fun long(value: Long): String {
        val bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
        return initializer(INT64, emptyList(), bytes)
    }

    /**
     * Adds a node of [op] (default domain) and returns its single output's name, [output] or a
     * generated one. Attribute values: [Int] or [Long] for INT, [Float] for FLOAT, [String] for
     * STRING, [LongArray] for INTS.
     */
    fun op(op: String, vararg inputs: String, output: String? = null, attributes: Map<String, Any> = emptyMap()): String {
        val out = output ?: "${op.lowercase()}_${counter++}"
        val nodeName = "${op}_${nodes.size}"
        nodes += {
            inputs.forEach { string(1, it) }
            string(2, out)
            string(3, nodeName)
            string(4, op)
            attributes.forEach { (key, value) -> message(5) { attribute(key, value) } }
        }
        return out
    }

    /** ModelProto bytes: IR version 8, the default domain at opset 17. */
    fun toModel(): ByteArray = Protobuf()
        .varint(1, IR_VERSION)
        .string(2, "riffalong stand-in")
        .message(7) {
            nodes.forEach { message(1, it) }
            string(2, name)
            initializers.forEach { message(5, it) }
            inputs.forEach { message(11, it) }
            outputs.forEach { message(12, it) }
        }
        .message(8) { varint(2, OPSET) }
        .toByteArray()

    private fun initializer(type: Long, dims: List<Long>, raw: ByteArray): String {
        val name = "const_${counter++}"
        initializers += {
            varints(1, dims.toLongArray())
            varint(2, type)
            string(8, name)
            bytes(9, raw)
        }
        return name
    }

    /** ValueInfoProto of a float tensor: name, then TypeProto.tensor_type with its shape. */
    private fun valueInfo(name: String, dims: Array<out Any>): Protobuf.() -> Unit = {
        string(1, name)
        message(2) {
            message(1) {
                varint(1, FLOAT)
                message(2) {
                    dims.forEach { dim ->
                        message(1) {
                            when (dim) {
                                is String -> string(2, dim)
                                is Number -> varint(1, dim.toLong())
                                else -> error("dimension $dim is neither a size nor a name")
                            }
                        }
                    }
                }
            }
        }
    }

    /** AttributeProto: name, the value in its field, and the type tag that says which field. */
    private fun Protobuf.attribute(key: String, value: Any) {
        string(1, key)
        when (value) {
            is Float -> float(2, value).varint(20, 1)
            is Int, is Long -> varint(3, (value as Number).toLong()).varint(20, 2)
            is String -> string(4, value).varint(20, 3)
            is LongArray -> varints(8, value).varint(20, 7)
            else -> error("unsupported attribute $key = $value")
        }
    }

    private companion object {
        const val IR_VERSION = 8L
        const val OPSET = 17L
        // TensorProto.DataType values.
        const val FLOAT = 1L
        const val INT64 = 7L
    }
}
