/*
 * Converts an Instant to and from one double of seconds shifted by a fixed offset, for
 * kotlinx.serialization; encoding subtracts the offset and decoding adds it back.
 */
package biz.evvifen.riffalong.library

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AppleDate : KSerializer<Instant> {
    private const val REFERENCE = 978307200.0

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("AppleDate", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Folds nanos into the seconds, so 5 s plus 500000000 ns becomes 5.5 before the offset is
        // removed.
        encoder.encodeDouble(value.epochSecond + value.nano / 1e9 - REFERENCE)
    }

    /**
     * Keeps full (sub-second) precision rather than truncating to whole seconds.
     */
    override fun deserialize(decoder: Decoder): Instant =
        (decoder.decodeDouble() + REFERENCE).let {
            // Flooring keeps the nanos non-negative. For example, -1.25 splits into -2 seconds and
            // 750000000 ns.
            Instant.ofEpochSecond(kotlin.math.floor(it).toLong(), ((it - kotlin.math.floor(it)) * 1e9).toLong())
        }
}
