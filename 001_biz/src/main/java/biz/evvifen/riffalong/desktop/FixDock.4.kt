package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.theme.theme

// Spoken name of a note length given in ticks
private fun lengthWords(ticks: Int): String = when (ticks) {
    // A quarter note is 960 ticks. Each plain length halves or doubles the next one, and a dotted
    // length is 1.5 times its base, e.g. 720 = 480 × 1.5. Any other count reads as "a little".
    120 -> "a 32nd note"
    240 -> "a sixteenth note"
    360 -> "a dotted sixteenth note"
    480 -> "an eighth note"
    720 -> "a dotted eighth note"
    960 -> "a quarter note"
    1440 -> "a dotted quarter note"
    1920 -> "a half note"
    2880 -> "a dotted half note"
    3840 -> "a whole note"
    else -> "a little"
}

/**
 * Tile showing a note length; its tooltip shows the label and the +/− keys.
 */
@Composable
private fun LengthTile(value: Int, on: Boolean, onClick: () -> Unit, label: String) {
    // One interaction source feeds hover, keyboard focus and the click, so all three react to the
    // same pointer and focus events.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused = keyboardFocus(source)
    val shape = RoundedCornerShape(8.dp)
    Tip(label, "+  −") {
        // The hover layer is drawn over the base colour and only appears while the tile is on.
        Row(
            Modifier
                .height(30.dp)
                .clip(shape)
                .background(if (on) Ui.on else theme.raised)
                .background(if (hovered && on) Ui.hover else Color.Transparent)
                .controlFocusRing(focused, shape)
                .clickable(source, null, onClickLabel = label, onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tint = if (on) theme.ink else theme.muted.copy(alpha = 0.45f)
            Image(
                painterResource("music-note.svg"), "", Modifier.size(15.dp),
                colorFilter = ColorFilter.tint(tint),
            )
            // Tabular figures ("tnum") give every digit the same width, so the tile keeps its
            // width as the value changes.
            Text(
                Fw.display(value),
                style = Type.small.copy(color = tint, fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Toggle tile for a technique, with its key hint on the right.
 */
@Composable
private fun TechniqueTile(
    title: String,
    key: String,
    on: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused = keyboardFocus(source)
    val shape = RoundedCornerShape(8.dp)
    // Disabled is checked first, so a disabled tile that is on still shows muted ink.
    val ink = when {
        !enabled -> theme.muted.copy(alpha = 0.5f)
        on -> theme.mark
        else -> theme.ink
    }
    // Hover highlight and hand cursor follow the same enabled flag as the clickable.
    Row(
        Modifier
            .then(modifier.probe("tile.$title"))
            .height(30.dp)
            .clip(shape)
            .background(if (on) Ui.on else theme.raised)
            .background(if (hovered && enabled) Ui.hover else Color.Transparent)
            .controlFocusRing(focused, shape)
            .clickable(
                source, null,
                enabled = enabled, onClickLabel = title, onClick = onClick,
            )
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight and single unwrapped line let the title take the free width and cut off long
        // names, keeping the key hint at the right edge.
        Text(
            title, Modifier.weight(1f),
            softWrap = false, maxLines = 1,
            style = Type.small.copy(color = ink, fontWeight = FontWeight.Medium),
        )
        Text(
            key,
            maxLines = 1,
            style = Type.small.copy(
                color = theme.muted.copy(alpha = if (enabled) 0.8f else 0.4f),
                fontSize = 10.sp,
            ),
        )
    }
}
