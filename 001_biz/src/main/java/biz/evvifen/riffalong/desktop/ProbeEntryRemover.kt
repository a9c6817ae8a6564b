/*
 * On disposal of its Compose effect, removes this name's entry from Probe.at.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class ProbeEntryRemover(private val name: String) : DisposableEffectResult {
    override fun dispose() {
        Probe.at.remove(name)
    }
}
