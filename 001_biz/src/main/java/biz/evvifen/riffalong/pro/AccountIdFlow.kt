package biz.evvifen.riffalong.pro

import biz.evvifen.riffalong.account.AccountStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Keyed on the account id, not the account.
internal class AccountIdFlow(private val source: Flow<AccountStore.Account?>) : Flow<String?> {
    /**
     * Mapping to ids means edits to the same account pass distinctUntilChanged unnoticed.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AccountIdCollector(collector))
    }
}
