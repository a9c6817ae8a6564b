package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsVideoKt {
  /**
   * Text only, with no controls: it explains why stems, slow-down and loops are unavailable here.
   */
  internal val `lambda$_1392839214`: @Composable ColumnScope.() -> Unit = {
    MenuNote("YouTube's terms of service don't allow downloading and working directly with audio. If you acquire your own copy from another source, you'll gain access to stems, slow-down, and loops.")
  }
}
