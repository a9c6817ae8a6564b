package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import kotlinx.coroutines.CoroutineScope

/**
 * canConnect is copied when this is built. The MutableState fields are shared holders, so the call
 * sees their values at call time.
 */
private class ConnectByAddressFn1(
    private val canConnect: Boolean,
    private val scope: CoroutineScope,
    private val errorDelegate: MutableState<String?>,
    private val workingDelegate: MutableState<Boolean>,
    private val kind: SourceKind,
    private val info: ClientInfo,
    private val addressDelegate: MutableState<String>,
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val replacing: SourceAccount?,
    private val store: SourceStore,
    private val model: AddSongModel,
) : () -> Unit {
  // Bound reference to ConnectPage's local connectByAddress
  override operator fun invoke() {
    // Argument order must match the callee's parameters. Swapping the three MutableState<String>
    // fields would still compile.
    `ConnectPage$connectByAddress`(
        canConnect, scope, errorDelegate, workingDelegate, kind, info, addressDelegate,
        usernameDelegate, passwordDelegate, replacing, store, model,
    )
  }
}
