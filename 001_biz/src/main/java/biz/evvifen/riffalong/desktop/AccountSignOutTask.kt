/*
 * Signs out, then closes the account sheet; if sign-out throws, the sheet stays open.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.account.AccountStore

internal class AccountSignOutTask(private val state: DesktopState) {
    suspend fun run() {
        AccountStore.signOut()
        closeAccountSheet(state)
    }
}
