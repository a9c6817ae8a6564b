package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import biz.evvifen.riffalong.Prefs

/**
 * Held as vals in an object, so each lambda is one shared instance across recompositions.
 */
internal object ComposableSingletonsTransportKt {
  /**
   * The caller's tint colours both the icon and the label, and maxLines = 1 keeps the pill to one
   * row.
   */
  internal val `lambda$496871599`: @Composable RowScope.(Color) -> Unit = { tint ->
    Icon(Icons.TapSync, null, Modifier.size(18.dp), tint = tint)
    Text("Sync", maxLines = 1, style = Type.Pill.copy(color = tint))
  }

  internal val `lambda$626459643`: @Composable RowScope.(Color) -> Unit = { tint ->
    Icon(Icons.Metronome, null, Modifier.size(16.dp), tint = tint)
    Text("Clicks", maxLines = 1, style = Type.Pill.copy(color = tint))
  }

  /**
   * Each switch shows the current Prefs value and writes any toggle straight back to Prefs.
   */
  internal val `lambda$1766340466`: @Composable ColumnScope.() -> Unit = {
    MenuSwitch("Metronome", "Clicks on every beat as the song plays", Prefs.metronome, "K") { Prefs.metronome = it }
    MenuSwitch("Count in", "A bar of clicks before playing and each loop", Prefs.countIn, "C") { Prefs.countIn = it }
    MenuNote("A foot pedal works too: Page Down plays and pauses, Page Up goes back a bar or to the top of the loop, T marks as tricky.")
  }
}
