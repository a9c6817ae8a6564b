package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments go to save in constructor order. The two Booleans sit side by side, as do several
 * MutableState<String> fields, so a swap would still compile.
 */
private class SavePageAction2(
    private val nameChanged: Boolean,
    private val connectionChanged: Boolean,
    private val store: SourceStore,
    private val current: SourceAccount,
    private val model: AddSongModel,
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val account: SourceAccount,
    private val info: ClientInfo,
    private val addressState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val usernameState: MutableState<String>,
) : () -> Unit {
    /**
     * nameChanged and connectionChanged are copied in when this is built. The action must be
     * rebuilt when they change, while the MutableState fields stay shared references.
     */
    override fun invoke() {
        save(nameChanged, connectionChanged, store, current, model, scope, savingState, errorState, nameState, account, info, addressState, passwordState, usernameState)
    }
}
