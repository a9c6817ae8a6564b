/*
 * Round-trips values through the generated FFI converters' lower and lift in plain JVM code: a
 * SongEntry list, an empty list, a non-ASCII string and a null optional string. Each check passes
 * only if lift reads back exactly what lower wrote.
 */
package biz.evvifen.riffalong.sync.native_

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The binding's converters carry values through a RustBuffer and back, without the native library. */
class ConvertersTest {
    @Test
    fun `a song list and a string come back from a RustBuffer as they went in`() {
        // The two entries differ in which nullable fields are null, and the second title has
        // multi-byte characters, so present, absent and non-ASCII values all cross the buffer.
        val entries = listOf(
            SongEntry("S1", "Blue Train", "John", "aa11", null),
            SongEntry("S2", "Ünïcödé ✓", null, "bb22", "tab9"),
        )
        assertEquals(entries, FfiConverterSequenceTypeSongEntry.lift(FfiConverterSequenceTypeSongEntry.lower(entries)))
        assertEquals(emptyList<SongEntry>(), FfiConverterSequenceTypeSongEntry.lift(FfiConverterSequenceTypeSongEntry.lower(emptyList())))
        assertEquals("héllo, wörld", FfiConverterString.lift(FfiConverterString.lower("héllo, wörld")))
        assertEquals(null, FfiConverterOptionalString.lift(FfiConverterOptionalString.lower(null)))
    }
}
