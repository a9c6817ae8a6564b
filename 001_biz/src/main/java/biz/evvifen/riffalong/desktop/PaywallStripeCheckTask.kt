/*
 * Runs the Stripe check and, only if the user is still not Pro afterwards, stores a message in
 * checked.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.pro.ProStore

internal class PaywallStripeCheckTask(
    private val account: State<AccountStore.Account?>,
    private val checked: MutableState<String?>,
) {
    suspend fun run() {
        val answered = ProStore.checkWithStripe()
        if (!ProStore.isPro.value) {
            // True blames the account, named by its email or "This account" when none is found;
            // false gives the connection message.
            val worded = if (answered) {
                "${paywallAccountOf(account)?.email ?: "This account"} doesn't have Riffalong Pro yet."
            } else {
                "Couldn't reach Riffalong. Check your connection and try again."
            }
            setPaywallChecked(checked, worded)
        }
    }
}
