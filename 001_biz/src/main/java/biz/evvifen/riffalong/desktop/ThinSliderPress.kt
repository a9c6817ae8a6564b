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
