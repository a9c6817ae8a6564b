package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.sync.Waveform
import kotlin.math.abs

/**
 * One pointer gesture on the timeline: grab a handle beneath the press
 * (previewing a move, snapped, commit only on release) or pan the view when
 * the press landed on empty space. A gesture that barely moves counts as a
 * click (select, or seek the player).
 */
internal suspend fun AwaitPointerEventScope.syncTimelineGesture(
    view: TimelineView,
    px: Float,
    onSelect: (Handle) -> Unit,
    onSeek: (Double) -> Unit,
    shownStart: State<Double>,
    labelHeight: Float,
    handles: List<Handle>,
    map: TabTimeMap,
    chipOffset: Float,
    hitSlop: Float,
    grabbed: MutableState<Handle?>,
    waveform: Waveform,
    dragTime: MutableState<Double?>,
    width: MutableState<Float>,
    onDrop: (Handle, newTabTime: Double) -> Unit,
) {
    val down = awaitFirstDown()
    if (!currentEvent.buttons.isPrimaryPressed) return // secondary button: nothing grabbed
    val origin = shownStart.value
    // Pinning the view gives a fixed origin for the pixel arithmetic below.
    view.start = origin // pin the view where it is currently shown
    view.following = false
    val handle = handleAt(labelHeight, handles, map, px, chipOffset, hitSlop, down.position, origin)
    grabbed.value = handle
    val lineAt = handle?.let { map.audioTime(it.tabTime) } ?: 0.0
    var moved = 0f
    var panStart = origin
    var last = down.position
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.first()
        if (!change.pressed) break
        val dx = change.position.x - last.x
        // Travel adds up both axes over every event, so a 2 px move there and back still counts as
        // 4.
        moved += abs(dx) + abs(change.position.y - last.y)
        last = change.position
        if (handle != null) {
            // A preview starts past 3 px, but anything under 4 px still ends as a click and the
            // preview is dropped.
            if (moved > 3f) {
                // Drag distance is converted to time: with px = 100, a 50 px drag moves the line
                // by 0.5.
                val at = lineAt + (change.position.x - down.position.x) / px
                // Alt drops the line exactly; otherwise it snaps within 12 dp.
                val free = event.keyboardModifiers.isAltPressed
                // The 12 dp snap radius is converted to the same time units.
                val time = if (free) at else snap(waveform, at, 12.dp.toPx().toDouble() / px)
                dragTime.value = limit(handles, waveform, map, time, handle)
            }
        } else {
            // Dragging right shows earlier time.
            panStart = clampStart(waveform, width, panStart - dx / px, px)
            view.start = panStart
        }
        change.consume()
    }
    val clicked = moved < 4f
    if (handle != null) {
        if (clicked) onSelect(handle)
        else dragTime.value?.let { onDrop(handle, it) }
    } else if (clicked) onSeek(origin + down.position.x / px) // the player seeks to the click
    // Both are cleared after any release so the next gesture starts empty.
    grabbed.value = null
    dragTime.value = null
}
