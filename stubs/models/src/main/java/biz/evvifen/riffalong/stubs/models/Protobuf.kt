// Stand-in support: a minimal protobuf writer, enough to write the ONNX files that stand in for
// the app's three bundled models (see StandInModels.kt).
package biz.evvifen.riffalong.stubs.models

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes one protobuf message: fields are appended in call order, nested messages are
 * written to their own [Protobuf] and then copied in with their length.
 */
class Protobuf {
    private val out = ByteArrayOutputStream()

    /** Wire type 0: int32, int64 and enum fields. Negative values take ten bytes, as protobuf says. */
    fun varint(field: Int, value: Long) = apply {
        tag(field, 0)
        raw(value)
    }

    /** Wire type 5: a float field, four bytes little-endian. */
    fun float(field: Int, value: Float) = apply {
        tag(field, 5)
        val bits = value.toRawBits()
        for (i in 0 until 4) out.write(bits ushr (8 * i) and 0xff)
    }

    /** Wire type 2: bytes, for raw tensor data. */
    fun bytes(field: Int, value: ByteArray) = apply {
        tag(field, 2)
        raw(value.size.toLong())
        out.write(value)
    }

    /** A UTF-8 string field. */
    fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

    /** A nested message, built by [build] on a fresh writer. */
    fun message(field: Int, build: Protobuf.() -> Unit) = bytes(field, Protobuf().apply(build).toByteArray())

    /** A repeated int64 field, one entry per value (unpacked, which every parser accepts). */
    fun varints(field: Int, values: LongArray) = apply { values.forEach { varint(field, it) } }

    /** The message written so far. */
    fun toByteArray(): ByteArray = out.toByteArray()

    /** A field's key: its number shifted left by three, or'd with the wire type. */
    private fun tag(field: Int, wireType: Int) = raw((field.toLong() shl 3) or wireType.toLong())

    /** Base-128 varint, low group first; the top bit of each byte says another follows. */
    private fun raw(value: Long) {
        var v = value
        while (v and 0x7fL.inv() != 0L) {
            out.write(((v and 0x7f) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    companion object {
        /** Floats as little-endian bytes, the layout of an ONNX tensor's raw_data. */
        fun littleEndian(values: FloatArray): ByteArray =
            ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                .apply { values.forEach { putFloat(it) } }.array()
    }
}
