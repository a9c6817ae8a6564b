/*
 * Maps java.util.UUID to a plain string for kotlinx.serialization and back, so a round trip gives
 * an equal UUID.
 */
package biz.evvifen.riffalong.sources

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a UUID as its hyphenated string form.
 */
object UuidSerializer : KSerializer<UUID> {
    /**
     * A primitive STRING kind makes formats such as JSON write a bare string instead of an object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("biz.evvifen.riffalong.sources.UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    /**
     * UUID.fromString throws IllegalArgumentException when the decoded text is not a valid UUID.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
