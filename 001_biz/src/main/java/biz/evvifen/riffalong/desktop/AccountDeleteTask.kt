/*
 * Deletes the account and closes the account sheet only if deletion succeeds; a failure's message,
 * or a fallback text when it has none, becomes the sheet's problem.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.account.AccountStore

internal class AccountDeleteTask(
    private val state: DesktopState,
    private val problem: MutableState<String?>,
    private val working: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            AccountStore.deleteAccount()
            closeAccountSheet(state)
        } catch (t: Exception) {
            (t.message ?: "Couldn't delete the account.")
                .let { message -> setAccountProblem(problem, message) }
        } finally {
            // Runs on both paths, so the working flag never stays set.
            setAccountSheetWorking(working, false)
        }
    }
}
