/*
 * Keeps two composable row-content lambdas, each built once: "Cancel" in the theme's mark colour,
 * and a volume icon followed by "Listen".
 */
package biz.evvifen.riffalong.chords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import biz.evvifen.riffalong.theme.theme

internal object `ComposableSingletons$ChordPickerKt` {
  internal val `lambda$_2008447523`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = theme.mark,
    )
  }

  /**
   * A null content description leaves the icon unlabelled for accessibility services, so the
   * "Listen" text carries the meaning; 6 dp of end padding separates the two.
   */
  internal val `lambda$_1169451630`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.VolumeUp,
      contentDescription = null,
      modifier = Modifier.padding(end = 6.dp),
    )
    Text(text = "Listen")
  }
}
