package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs EditPage's local check for the current account
private fun editPageCheckBlock(
    store: SourceStore,
    current: SourceAccount,
    statusDelegate: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
  `EditPage$check`(store, current, statusDelegate)
}
