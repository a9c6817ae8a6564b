/*
 * Protects a string secret with Windows DPAPI and recovers it again. seal turns the secret into
 * UTF-8 bytes, passes them to CryptProtectData in a Blob, and returns the output as Base64; open
 * reverses each step. Either throws IllegalStateException when the native call returns false.
 * Windows allocates both outputs, and read copies them out and frees them.
 */
package biz.evvifen.riffalong.desktop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.io.File
import java.util.Base64

/** The Windows path: DPAPI. */
internal class WindowsSecrets(file: File) : SecretFile(file) {

    private companion object {
        /** CRYPTPROTECT_UI_FORBIDDEN: fail rather than show a prompt. */
        const val UI_FORBIDDEN = 1
    }

    /**
     * The field order gives the DATA_BLOB layout of a byte count followed by a pointer.
     */
    @Structure.FieldOrder("size", "data")
    class Blob : Structure() {
        @JvmField var size: Int = 0
        @JvmField var data: Pointer? = null
        companion object {
            fun of(bytes: ByteArray) = Blob().apply {
                size = bytes.size
                // JNA rejects a zero-size Memory, so one byte is allocated for an empty secret
                // while size stays 0.
                val mem = Memory(maxOf(bytes.size, 1).toLong())
                mem.write(0, bytes, 0, bytes.size)
                data = mem
                // Copies the Kotlin fields into native memory before the struct is passed to
                // Windows.
                write()
            }
        }
    }

    private interface Crypt32 : Library {
        fun CryptProtectData(
            dataIn: Blob,
            dataDescription: String?,
            entropy: Blob?,
            reserved: Pointer?,
            promptStruct: Pointer?,
            flags: Int,
            dataOut: Blob,
        ): Boolean

        fun CryptUnprotectData(
            dataIn: Blob,
            dataDescription: Pointer?,
            entropy: Blob?,
            reserved: Pointer?,
            promptStruct: Pointer?,
            flags: Int,
            dataOut: Blob,
        ): Boolean
    }

    private interface Kernel32 : Library {
        fun LocalFree(mem: Pointer?): Pointer?
    }

    /**
     * The libraries load on the first seal or open call, not when the class is built.
     */
    private val crypt32 by lazy { Native.load("crypt32", Crypt32::class.java) }
    private val kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

    override fun seal(secret: String): String {
        val out = Blob()
        val input = secret.toByteArray(Charsets.UTF_8)
        val ok = crypt32.CryptProtectData(Blob.of(input), null, null, null, null, UI_FORBIDDEN, out)
        check(ok) { "Windows couldn't protect the password." }
        return Base64.getEncoder().encodeToString(read(out))
    }

    override fun open(sealed: String): String {
        val out = Blob()
        // Invalid Base64 throws IllegalArgumentException before any native call.
        val input = Base64.getDecoder().decode(sealed)
        val ok = crypt32.CryptUnprotectData(Blob.of(input), null, null, null, null, UI_FORBIDDEN, out)
        check(ok) { "Windows couldn't read the password." }
        return String(read(out), Charsets.UTF_8)
    }

    /** DPAPI allocates the output buffer; it is copied out and then released with LocalFree. */
    private fun read(blob: Blob): ByteArray {
        // Pulls the size and pointer that DPAPI wrote natively back into the fields.
        blob.read()
        val bytes = blob.data!!.getByteArray(0, blob.size)
        kernel32.LocalFree(blob.data)
        return bytes
    }
}
