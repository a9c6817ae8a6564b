/*
 * Links listening taste, records whether linking succeeded, then clears the asking flag.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.catalog.ListeningTaste

internal class ListeningLinkTask(
    private val linked: MutableState<Boolean>,
    private val asking: MutableState<Boolean>,
) {
    suspend fun run() {
        val linkedNow = ListeningTaste.link()
        setListeningLinked(linked, linkedNow)
        // Reached only if linking doesn't throw; otherwise asking stays set.
        setListeningAsking(asking, false)
    }
}
