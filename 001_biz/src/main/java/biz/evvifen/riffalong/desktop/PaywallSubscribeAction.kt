/*
 * A no-argument callback holding a plan plus the scope, flags and state, handing them all to
 * subscribeToPlan when invoked.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.pro.ProStore
import kotlinx.coroutines.CoroutineScope

internal class PaywallSubscribeAction(
    private val plan: ProStore.Plan,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val signingIn: MutableState<Boolean>,
    private val state: DesktopState,
) : () -> Unit {
    override fun invoke() {
        subscribeToPlan(plan, scope, working, signingIn, state)
    }
}
