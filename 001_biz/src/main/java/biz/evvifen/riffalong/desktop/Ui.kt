/*
 * Each getter re-reads the theme on every access, so these alpha grades follow a theme change
 * instead of keeping the colours seen first.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.graphics.Color
import biz.evvifen.riffalong.theme.theme

/** Translucent ink grades, derived from the theme colours. */
internal object Ui {
    val hairline get() = theme.muted.copy(alpha = .16f)
    val hover get() = theme.ink.copy(alpha = .07f)
    val pressed get() = theme.ink.copy(alpha = .12f)
    val on get() = theme.mark.copy(alpha = .22f)
    val faint get() = theme.muted.copy(alpha = .62f)
}
