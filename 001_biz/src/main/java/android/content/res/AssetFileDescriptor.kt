/*
 * Wraps an asset file in an open FileInputStream and exposes its descriptor, a zero start offset
 * and the file's length; close releases the stream.
 */
package android.content.res

import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException

class AssetFileDescriptor(file: File) : Closeable {
    private val fis = FileInputStream(file)
    val fileDescriptor: FileDescriptor get() = fis.fd
    var startOffset = 0L
        private set
    val declaredLength = file.length()

    @Throws(IOException::class)
    override fun close() {
        fis.close()
    }
}
