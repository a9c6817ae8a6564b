package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.sync.Waveform
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

private fun setWasPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun shownStartValue(state: State<Double>): Double = state.value

private fun toX(start: Double, px: Float, t: Double) =
    ((t - start) * px).toFloat()

/**
 * The start may go one second before the audio, and no further than the point where the lane's
 * right half runs past the end. For example, 60 s of audio in a 1200 px lane at 100 px/s gives a
 * latest start of 54 s.
 */
private fun clampStart(waveform: Waveform, width: MutableState<Float>, s: Double, perSecond: Float): Double =
    min(max(-1.0, s), max(0.0, waveform.duration - width.value / perSecond / 2))

/** The attack nearest to [audioTime] if it lies within [reach], else [audioTime] itself. */
private fun snap(waveform: Waveform, audioTime: Double, reach: Double): Double =
    waveform.attacks.minByOrNull { abs(it - audioTime) }
        ?.takeIf { abs(it - audioTime) < reach }
        ?: audioTime

/**
 * A pin may not move across another pin: it stays between the pins on either side.
 */
private fun limit(handles: List<Handle>, waveform: Waveform, map: TabTimeMap, audioTime: Double, handle: Handle): Double {
    // Pins sharing this handle's tab time (within 1 ms), including the handle itself, are ignored.
    val pins = handles.filter { it.pinned && abs(it.tabTime - handle.tabTime) > 0.001 }
    // A 0.05 s gap is kept from the neighbouring pin. Without a pin, the audio start or end is the
    // bound.
    val lo = pins.lastOrNull { it.tabTime < handle.tabTime }
        ?.let { map.audioTime(it.tabTime) + 0.05 } ?: 0.0
    val hi = pins.firstOrNull { it.tabTime > handle.tabTime }
        ?.let { map.audioTime(it.tabTime) - 0.05 } ?: waveform.duration
    // Taking max(lo, hi) keeps the range non-empty when two pins are under 0.1 s apart; the handle
    // then lands on lo.
    return min(max(audioTime, lo), max(lo, hi))
}

/**
 * The handle under a click, if any: the one whose chip lies nearest to the pointer
 * within the hit slop.
 */
private fun handleAt(
    labelH: Float,
    handles: List<Handle>,
    map: TabTimeMap,
    px: Float,
    inset: Float,
    hitSlop: Float,
    pos: Offset,
    viewStart: Double,
): Handle? {
    // Only presses within the label strip, plus 8 px, can pick a handle.
    if (pos.y >= labelH + 8) return null
    return handles
        .map { it to abs(((map.audioTime(it.tabTime) - viewStart) * px).toFloat() + inset - pos.x) }
        .filter { (_, dx) -> dx < hitSlop }
        .minByOrNull { (_, dx) -> dx }?.first
}

private fun describeWaveform(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Waveform with bar lines. Drag a bar line onto its beat to pin it."
}

private fun onHoverMove(hover: MutableState<Offset?>, scope: AwaitPointerEventScope, event: PointerEvent) {
    hover.value = event.changes.first().position
}

private fun onHoverExit(hover: MutableState<Offset?>, scope: AwaitPointerEventScope, event: PointerEvent) {
    hover.value = null
}

private fun zoomOrScroll(
    view: TimelineView,
    isPlaying: Boolean,
    viewStart: Double,
    onZoom: (factor: Float, anchorSeconds: Double, width: Float) -> Unit,
    pxPerSecond: Float,
    density: Density,
    laneWidthPx: MutableState<Float>,
    waveform: Waveform,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    val change = event.changes.first()
    val delta = change.scrollDelta
    // Freeze the view at the start currently shown, so scrolling continues from what is on screen.
    if (view.following && isPlaying) {
        view.start = viewStart
    }
    view.following = false
    if (!event.keyboardModifiers.isMetaPressed && !event.keyboardModifiers.isCtrlPressed) {
        // Both wheel axes scroll the timeline.
        val by = (delta.x + delta.y) * 30 * density.density
        // One wheel step moves 30 dp. At density 2 and 100 px/s, that is 0.6 s.
        view.start = clampStart(waveform, laneWidthPx, view.start + by / pxPerSecond, pxPerSecond)
    } else {
        // Meta/Ctrl + wheel zooms around the pointer.
        onZoom(exp(-delta.y * 0.08f), viewStart + change.position.x / pxPerSecond, laneWidthPx.value)
    }
    change.consume()
}
