package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class ConnectPageOnDispose(
    private val plexJobDelegate: MutableState<Job?>,
) : DisposableEffectResult {
  override fun dispose() {
    // The job is read at dispose time. If it is null, nothing is cancelled.
    plexJobDelegate.value?.cancel()
  }
}
