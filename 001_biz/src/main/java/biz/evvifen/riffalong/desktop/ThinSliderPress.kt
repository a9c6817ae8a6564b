package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.ClosedFloatingPointRange

internal fun thinSliderPress(
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    width: MutableState<Float>,
    offset: Offset,
) {
    // Only the press's horizontal position is used; y is ignored.
    onChange(at(range, width, offset.x))
}

/**
 * The value under [x] on a thin slider [width] pixels wide: the left end gives the range's start,
 * the right end its end, and a press past either end gives that end.
 */
internal fun at(range: ClosedFloatingPointRange<Float>, width: MutableState<Float>, x: Float): Float {
    val fraction = if (width.value > 0f) (x / width.value).coerceIn(0f, 1f) else 0f
    return range.start + fraction * (range.endInclusive - range.start)
}
