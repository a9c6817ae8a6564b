/*
 * Bumps tipEpoch by one whenever the Compose effect returning it is disposed.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class TipEpochDisposable : DisposableEffectResult {
    override fun dispose() {
        tipEpoch++
    }
}
