/*
 * Runs the script's subscribe command and returns its exit code.
 */
package biz.evvifen.riffalong.desktop

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.subscribeWithTestScript(script: File): Int {
        val sub = ProcessBuilder(script.path, "subscribe", "subscriber@demo.example")
            .redirectErrorStream(true).start()
        // Reading all the merged output first keeps the child process from blocking on a full
        // pipe.
        sub.inputStream.readBytes(); return sub.waitFor()
}
