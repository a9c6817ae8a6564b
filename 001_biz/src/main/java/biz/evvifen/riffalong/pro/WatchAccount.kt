/*
 * Suspends while it clears the loaded Pro plans and refreshes them each time the account id
 * changes; the id present when collection starts is skipped, and repeats of one id are ignored.
 */
package biz.evvifen.riffalong.pro

import biz.evvifen.riffalong.account.AccountStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

suspend fun watchAccount() = AccountIdFlow(AccountStore.account)
    .distinctUntilChanged()
    .drop(1)
    .collect(AccountChangeCollector)
