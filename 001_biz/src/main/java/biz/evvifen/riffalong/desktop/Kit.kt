package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.theme.theme

/*
 * The small shared kit the screens are built from: buttons and pills, tips, the focus ring,
 * rules, the segmented switch, group labels, page titles and the thin scrollbar. Each clickable
 * part registers a probe ("tool.X", "primary.X", "word.X", "tip.X", "seg.X") for the test hooks.
 */

/**
 * Counts the tips that have left the screen. A tooltip open when one leaves is hidden, so a tip
 * never lingers over a layout that changed under the pointer.
 */
internal var tipEpoch by mutableIntStateOf(0)

/**
 * Shows [title], and [keys] when given, in a small bubble under [content] while the pointer
 * rests on it. Registers the probe "tip.[title]".
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Tip(title: String, keys: String? = null, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    DisposableEffect(Unit) { TipEpochDisposable() }
    TooltipArea(
        tooltip = {
            // The bubble is composed when it opens, so this is the count at that moment.
            val opened = remember { tipEpoch }
            if (opened == tipEpoch) {
                Row(
                    Modifier.background(theme.raised, RoundedCornerShape(6.dp))
                        .border(1.dp, Ui.hairline, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(title, style = Type.small.copy(color = theme.ink))
                    keys?.let { Text(it, style = Type.small) }
                }
            }
        },
        modifier = modifier.probe("tip.$title"),
        delayMillis = 600,
        tooltipPlacement = TooltipPlacement.ComponentRect(offset = DpOffset(0.dp, 6.dp)),
    ) { content() }
}

/**
 * True while [source] holds a focus the keyboard gave it (Tab). A focus that comes with a click
 * draws no ring, nor does one after a press.
 */
@Composable
internal fun keyboardFocus(source: InteractionSource): Boolean {
    var focused by remember { mutableStateOf(false) }
    LaunchedEffect(source) {
        var pressed = false
        source.interactions.collect {
            when (it) {
                is PressInteraction.Press -> { pressed = true; focused = false }
                is FocusInteraction.Focus -> focused = !pressed
                is FocusInteraction.Unfocus -> { pressed = false; focused = false }
            }
        }
    }
    return focused
}

/** A ring in the mark colour around a control that has the keyboard focus. */
internal fun Modifier.controlFocusRing(focused: Boolean, shape: Shape): Modifier =
    if (focused) border(2.dp, theme.mark, shape) else this

/** The fill behind a plain control: on, pressed, hovered or none. */
private fun fill(on: Boolean, pressed: Boolean, hovered: Boolean): Color = when {
    on -> Ui.on
    pressed -> Ui.pressed
    hovered -> Ui.hover
    else -> Color.Transparent
}

/**
 * An icon button; its label is the tooltip, with the [shortcut] ([hint]) beside it. [open] shows
 * it as on, for a button whose panel or mode is showing. Registers "tool.[label]" and
 * "tip.[label]"; [tip] names it when no label is given.
 */
@Composable
internal fun ToolButton(
    icon: ImageVector,
    label: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shortcut: String? = null,
    hint: String? = shortcut,
    tint: Color = theme.ink,
    size: Dp = 32.dp,
    width: Dp = size,
    height: Dp = size,
    iconSize: Dp = 18.dp,
    pad: Dp = iconSize,
    enabled: Boolean = true,
    open: Boolean = false,
    tip: String? = label,
) {
    val name = tip.orEmpty()
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val focused = keyboardFocus(source)
    val shape = RoundedCornerShape(8.dp)
    Tip(name, hint, modifier.probe("tool.$name")) {
        Box(
            Modifier.size(width, height).clip(shape)
                .background(fill(open, pressed && enabled, hovered && enabled))
                .controlFocusRing(focused, shape)
                .clickable(source, null, enabled = enabled, onClickLabel = name, role = Role.Button, onClick = onClick)
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default),
            contentAlignment = Alignment.Center,
        ) {
            // pad is the glyph's size under the name one caller gives it.
            Icon(icon, name, Modifier.size(pad), tint = if (enabled) tint else tint.copy(alpha = .35f))
        }
    }
}

/**
 * A capsule button holding [content]: the shared body of the text buttons. [tipTitle] or [keys],
 * when given, put a tip over it (titled [label] when there is no [tipTitle]).
 */
@Composable
private fun CapsuleButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    base: Color,
    height: Dp,
    minWidth: Dp,
    tipTitle: String?,
    keys: String?,
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val focused = keyboardFocus(source)
    val body = @Composable { inner: Modifier ->
        Row(
            inner.height(height).widthIn(min = minWidth).clip(capsule)
                .background(base)
                .background(fill(false, pressed && enabled, hovered && enabled))
                .controlFocusRing(focused, capsule)
                .clickable(source, null, enabled = enabled, onClickLabel = tipTitle ?: label, role = Role.Button, onClick = onClick)
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
    // Without a hint there is nothing for a tip to add to the words on the button.
    if (tipTitle == null && keys == null) body(modifier)
    else Tip(tipTitle ?: label, keys, modifier) { body(Modifier) }
}

/** The one filled button of a place: mark fill, onMark words. Registers "primary.[label]". */
@Composable
internal fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shortcut: String? = null,
    hint: String? = shortcut,
) = CapsuleButton(
    label, onClick, modifier.probe("primary.$label"), enabled,
    if (enabled) theme.mark else theme.mark.copy(alpha = .4f), 32.dp, 0.dp, null, hint,
) {
    Text(label, maxLines = 1, style = Type.label.copy(color = theme.onMark))
}

/** A filled button for an act that can't be undone, in the warning colour. */
@Composable
internal fun DangerButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    CapsuleButton(label, onClick, modifier, true, theme.tricky, 32.dp, 0.dp, null, null) {
        Text(label, maxLines = 1, style = Type.label.copy(color = Color.White))
    }

/**
 * A quiet capsule with a word or two and an optional [icon] ([vector]). [active] shows it as on;
 * [ghost] shows its key faintly after the words; [semantics] ([help], [title]) and [shortcut]
 * ([key]) go in its tip. [width] is the least width. Registers "word.[label]".
 */
@Composable
internal fun WordPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    semantics: String? = null,
    shortcut: String? = null,
    height: Dp = 28.dp,
    width: Dp = 0.dp,
    active: Boolean = false,
    help: String? = semantics,
    ghost: String? = null,
    vector: ImageVector? = icon,
    title: String? = help,
    key: String? = shortcut,
) = CapsuleButton(
    label, onClick, modifier.probe("word.$label"), enabled,
    if (active) Ui.on else theme.raised, height, width, title, key,
) {
    val ink = if (enabled) theme.ink else theme.muted.copy(alpha = .5f)
    vector?.let { Icon(it, null, Modifier.size(15.dp), tint = ink) }
    Text(label, maxLines = 1, style = Type.label.copy(color = ink))
    ghost?.let { Text(it, maxLines = 1, style = Type.small.copy(color = theme.muted.copy(alpha = .6f), fontSize = 10.sp)) }
}

/** Words in the mark colour with no fill, a link-like button. Registers "word.[label]". */
@Composable
internal fun WordButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    CapsuleButton(label, onClick, modifier.probe("word.$label"), true, Color.Transparent, 28.dp, 0.dp, null, null) {
        Text(label, maxLines = 1, style = Type.label.copy(color = theme.mark))
    }

/**
 * A raised capsule drawing its own [content], which is handed the ink to use; [text] is what it
 * is called.
 */
@Composable
internal fun Pill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 10.dp,
    content: @Composable RowScope.(tint: Color) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused = keyboardFocus(source)
    Row(
        modifier.height(28.dp).clip(capsule)
            .background(theme.raised)
            .background(if (hovered) Ui.hover else Color.Transparent)
            .controlFocusRing(focused, capsule)
            .clickable(source, null, onClickLabel = text, role = Role.Button, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content(theme.ink) }
}

/**
 * A 1dp rule: across the width, or, [overScore], standing the full height beside the score
 * between two columns.
 */
@Composable
internal fun Hairline(overScore: Boolean = false) =
    Box((if (overScore) Modifier.fillMaxHeight().width(1.dp) else Modifier.fillMaxWidth().height(1.dp)).background(Ui.hairline))

/**
 * A row of [options] ([items]), one of them [selected], each taking an equal share of the width.
 * Registers "seg.<option>" for each.
 */
@Composable
internal fun <T> Segmented(
    items: List<Pair<T, String>> = emptyList(),
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    options: List<Pair<T, String>> = items,
) {
    Row(
        modifier.height(30.dp).background(theme.raised, capsule).padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((value, label) in options) {
            val source = remember { MutableInteractionSource() }
            val hovered by source.collectIsHoveredAsState()
            val focused = keyboardFocus(source)
            val on = value == selected
            Box(
                Modifier.weight(1f).fillMaxHeight().probe("seg.$label").clip(capsule)
                    .background(fill(on, false, hovered))
                    .controlFocusRing(focused, capsule)
                    .clickable(source, null, onClickLabel = label, role = Role.Tab) { onSelect(value) }
                    .pointerHoverIcon(PointerIcon.Hand),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, maxLines = 1, style = Type.label.copy(color = if (on) theme.ink else theme.muted))
            }
        }
    }
}

/** A group's name over its rows in a list. */
@Composable
internal fun Label(text: String) = Text(
    text, Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
    maxLines = 1, style = Type.small.copy(fontWeight = FontWeight.SemiBold),
)

/**
 * A page's title row with one [action] word, led by [icon] when given (a "Back" with its
 * chevron), and [content] between the title and a plain action.
 */
@Composable
internal fun PageTitle(
    title: String,
    action: String,
    onAction: () -> Unit,
    icon: ImageVector? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) WordPill(action, onAction, icon = icon)
        Text(title, Modifier.weight(1f), maxLines = 1, style = Type.title)
        content()
        if (icon == null) WordButton(action, onAction)
    }
}

/** A narrow scrollbar in muted ink that darkens under the pointer. */
internal fun thinScrollbar() = ScrollbarStyle(
    minimalHeight = 24.dp,
    thickness = 6.dp,
    shape = capsule,
    hoverDurationMillis = 200,
    unhoverColor = theme.muted.copy(alpha = .25f),
    hoverColor = theme.muted.copy(alpha = .5f),
)

/** Note lengths as figures. */
internal object NoteLengthFigure {
    /** A length given as its denominator, 1 a whole and 4 a quarter, as the figure "1/4". */
    fun display(value: Int): String = if (value == 1) "1" else "1/$value"
}
