/*
 * Turns each emitted account into its id, or null for a null account, and forwards it to the
 * wrapped collector.
 */
package biz.evvifen.riffalong.pro

import biz.evvifen.riffalong.account.AccountStore

import kotlinx.coroutines.flow.FlowCollector

internal class AccountIdCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<AccountStore.Account?> {
    override suspend fun emit(value: AccountStore.Account?) {
        collector.emit(value?.id)
    }
}
