package biz.evvifen.riffalong.desktop

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Anchors a dropdown panel: normally under the anchor, aligned to its end edge when [alignEnd]
 * and to its start edge otherwise, flipped above the anchor when there is no room below, and
 * always clamped inside the window.
 */
internal class MenuPosition(private val alignEnd: Boolean, private val gap: Int) :
    PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: anchor right edge 300, panel width 120, and alignEnd gives x = 180.
        val anchoredX =
            if (alignEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
        val below = anchorBounds.bottom + gap
        val above = anchorBounds.top - gap - popupContentSize.height
        // Flips above only when the panel overflows below and also fits above; otherwise it stays
        // below.
        val y = if (below + popupContentSize.height > windowSize.height && above >= 0) above else below
        // Upper bounds are floored at 0, so coerceIn always has a valid range and an oversized
        // panel sits at 0.
        return IntOffset(
            anchoredX.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            // A popup taller than the window is simply as high as it can go.
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
