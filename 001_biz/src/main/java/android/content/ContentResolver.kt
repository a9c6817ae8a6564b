/*
 * Stands in for Android's content resolver on the desktop by treating a URI's path as a local file
 * path.
 */
package android.content

import android.database.Cursor
import android.net.Uri
import java.io.File
import java.io.InputStream

class ContentResolver {
    fun openInputStream(uri: Uri): InputStream? {
        return File(uri.path).inputStream()
    }
    fun query(uri: Uri, projection: Array<out String?>?, selection: String?, args: Array<out String?>?, order: String?): Cursor? {
        return null
    }
}
