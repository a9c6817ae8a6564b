package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.theme.theme

// Body of the length tile: a hoverable, focusable box holding a note value.
@Composable
private fun lengthTileContent(
    shape: RoundedCornerShape,
    on: Boolean,
    focused: Boolean,
    source: MutableInteractionSource,
    label: String,
    onClick: () -> Unit,
    hovered: State<Boolean>,
    value: Int,
) {
    // Clip precedes both backgrounds so the fills keep the rounded shape. The hover tint is drawn
    // over the on/raised fill, so a hovered selected tile still shows as selected. Indication is
    // null because hover and focus feedback come from the tint and focus ring.
    Box(
        modifier = Modifier.size(32.dp, 30.dp).clip(shape)
            .background(if (on) Ui.on else theme.raised)
            .background(if (hovered.value) Ui.hover else Color.Transparent)
            .controlFocusRing(focused, shape)
            .clickable(
                interactionSource = source,
                indication = null,
                onClickLabel = label,
                onClick = onClick,
            )
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center,
    ) {
        // The ink colour follows the fill, using mark over the on background and ink over raised.
        NoteValue(value, if (on) theme.mark else theme.ink)
    }
}
