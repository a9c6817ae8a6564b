package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import kotlinx.coroutines.CoroutineScope

/**
 * nameChanged and connectionChanged are fixed at construction. The MutableState fields are shared,
 * so the call sees their current values.
 */
private class EditSaveFn2(
    private val nameChanged: Boolean,
    private val connectionChanged: Boolean,
    private val store: SourceStore,
    private val current: SourceAccount,
    private val model: AddSongModel,
    private val scope: CoroutineScope,
    private val savingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val nameDelegate: MutableState<String>,
    private val account: SourceAccount,
    private val info: ClientInfo,
    private val addressDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val usernameDelegate: MutableState<String>,
) : () -> Unit {
  // Bound reference to EditPage's local save
  override operator fun invoke() {
    // Arguments are positional. current and account share a type, and so do the three
    // MutableState<String> fields.
    `EditPage$save$117`(
        nameChanged, connectionChanged, store, current, model, scope, savingDelegate,
        errorDelegate, nameDelegate, account, info, addressDelegate, passwordDelegate,
        usernameDelegate,
    )
  }
}
