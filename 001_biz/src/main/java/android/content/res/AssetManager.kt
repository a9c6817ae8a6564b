package android.content.res

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Serves assets from a directory tree under root by mapping asset paths to files.
 */
class AssetManager(val root: File) {
    fun open(path: String): InputStream {
        val file = File(root, path)
        if(file.isFile) return file.inputStream()
        throw FileNotFoundException(path)
    }

    fun openFd(path: String): AssetFileDescriptor = AssetFileDescriptor(File(root, path))

    /**
     * Returns entries sorted by name, or null when path is not a directory.
     */
    fun list(path: String): Array<String>? = File(root, path).list()?.apply { sort() }
}
