package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Rect

/**
 * on and at are plain mutable fields with no locking around them.
 */
object Probe {
    var on = false
    val at = HashMap<String, Rect>()
}
