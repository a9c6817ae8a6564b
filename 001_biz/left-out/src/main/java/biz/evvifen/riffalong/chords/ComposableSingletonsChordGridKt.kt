/*
 * Keeps a single composable row-content lambda, built once, that shows the plain text "Try again".
 */
package biz.evvifen.riffalong.chords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ChordGridKt` {
  internal val `lambda$_2113332181`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Try again",
    )
  }
}
