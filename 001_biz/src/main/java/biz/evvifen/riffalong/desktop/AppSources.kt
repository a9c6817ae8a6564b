/*
 * Builds the sources' client identity and store from a context. A device id from private
 * preferences is joined with the computer name into a ClientInfo, which the store receives with a
 * JSON file and system secrets.
 */
package biz.evvifen.riffalong.desktop

import android.content.Context

import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceStore

import java.io.File
import java.util.UUID

/** Storage and secrets for the music sources, taken from the context. */
class AppSources(context: Context) {
    val info: ClientInfo
    val store: SourceStore

    init {
        val prefs = context.getSharedPreferences("sources", Context.MODE_PRIVATE)
        // A random id is written only when none is stored, so later runs reuse it.
        val deviceId = prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).apply()
        }
        info = ClientInfo(deviceId, computerName(), "1.0.0")
        store = SourceStore(
            File(context.filesDir, "sources.json"),
            systemSecrets(context, "sources.secrets", "Riffalong music servers"),
            info,
        )
    }

    /**
     * Tries the environment variable, then scutil, and ends at "Computer" when both fail or yield
     * empty text.
     */
    private fun computerName(): String =
        System.getenv("COMPUTERNAME")
            ?: runCatching {
                val p = ProcessBuilder("/usr/sbin/scutil", "--get", "ComputerName")
                    .redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText().trim()
                // Output counts only on exit code zero.
                if (p.waitFor() == 0) out else null
            }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: "Computer"
}
