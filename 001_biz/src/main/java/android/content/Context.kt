/*
 * A desktop Context built from caller-supplied files, cache and asset locations. Only the activity
 * service resolves, and preferences are backed by Java Preferences nodes.
 */
package android.content

import android.app.ActivityManager
import android.content.res.AssetManager
import java.io.File

open class Context(val filesDir: File, val cacheDir: File, val assets: AssetManager) {
    companion object {
        const val MODE_PRIVATE = 0
        const val ACTIVITY_SERVICE = "activity"
    }

    val applicationContext get() = this
    fun getSystemService(name: String): Any {
        // Each call returns a new ActivityManager; any other name throws.
        if(name == ACTIVITY_SERVICE) return ActivityManager()
        throw IllegalStateException("No $name on the desktop")
    }
    fun <T> getSystemService(type: Class<T>): T {
        if(type == ActivityManager::class.java) return ActivityManager() as T
        throw IllegalStateException("No ${type.simpleName} on the desktop")
    }
    /**
     * mode is ignored, and each call creates a new Stored over the same node.
     */
    fun getSharedPreferences(name: String, mode: Int): SharedPreferences = SharedPreferences.Stored(name)

    val contentResolver = ContentResolver()
}
