/*
 * Keeps a single composable row-content lambda, built once, that shows the plain text "Not now".
 */
package biz.evvifen.riffalong.chords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ChordSheetViewKt` {
  internal val `lambda$69822011`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Not now",
    )
  }
}
