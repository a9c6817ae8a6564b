package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.sync.Waveform
import java.awt.Cursor

/**
 * The sync timeline: the waveform with the handles and beats drawn over it.
 * Handles can be selected and dragged to a new time, and the view can be
 * seeked, scrolled and zoomed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SyncTimeline(
    waveform: Waveform?,
    color: Color,
    clock: Double,
    isPlaying: Boolean,
    handles: List<Handle>,
    beats: List<Double>,
    map: TabTimeMap?,
    selected: Double?,
    view: TimelineView,
    onSeek: (Double) -> Unit,
    onSelect: (Handle) -> Unit,
    onDrop: (Handle, Double) -> Unit,
    onZoom: (Float, Double, Float) -> Unit,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelHeightPx = with(density) { 28.dp.toPx() }
    val hitSlopPx = with(density) { 14.dp.toPx() }
    val chipHitHalfWidth = with(density) { 8.dp.toPx() }
    val pxPerSecond = with(density) { view.perSecond.dp.toPx() }
    val width = remember { mutableStateOf(1f) }
    val grabbing = remember { mutableStateOf<Handle?>(null) }
    val dragTime = remember { mutableStateOf<Double?>(null) }
    val hover = remember { mutableStateOf<Offset?>(null) }
    // Follow is an armed state, not a flag: the view tracks the playhead while
    // the transport is moving and stops the moment it isn't.
    val wasPlaying = remember { mutableStateOf(isPlaying) }
    LaunchedEffect(isPlaying) {
        // The effect also runs on first composition; wasPlaying starts equal to isPlaying, so only
        // a real change of transport state gets past here.
        if (isPlaying == wasPlaying.value) return@LaunchedEffect
        wasPlaying.value = isPlaying
        if (isPlaying) {
            view.following = true
        } else if (view.following) {
            // It stops exactly where follow was showing.
            view.start = (clock - width.value / pxPerSecond / 3).coerceAtLeast(0.0)
        }
    }

    // The visible window either follows the playhead while playing or stays
    // where the view was left. When the clock leaves it while paused and no
    // handle is grabbed, it is re-centred so the playhead stays in view.
    LaunchedEffect(clock) {
        // Width at 1 or below means no real width is known yet. A grabbed handle blocks the jump
        // so the view doesn't move under the drag.
        if (width.value <= 1f || isPlaying || grabbing.value != null) return@LaunchedEffect
        // The visible window is start to start plus width divided by pxPerSecond, in seconds.
        if (clock < view.start || clock > view.start + width.value / pxPerSecond) {
            view.start = (clock - width.value / pxPerSecond / 3).coerceAtLeast(0.0)
        }
    }
    // The playhead sits one third into the window. For example, at 900 px wide and 100 px per
    // second the window spans 9 s, so at clock 20 s it starts at 17 s. At clock 2 s it is clamped
    // to 0.
    val start = if (view.following && isPlaying) {
        (clock - width.value / pxPerSecond / 3).coerceAtLeast(0.0)
    } else {
        view.start
    }
    // Read by the long-lived gesture handler, so it always sees the current start.
    val shownStart = rememberUpdatedState(start)
    // The hit test uses the same start as drawing, so the hover matches what is on screen.
    val hovered =
        hover.value?.let {
            handleAt(
                labelHeightPx,
                handles,
                map,
                pxPerSecond,
                chipHitHalfWidth,
                hitSlopPx,
                it,
                start,
            )
        }

    val pinch = Modifier
        .fillMaxSize()
        .semantics { configureSemantics(this) }
        .pointerHoverIcon(
            when {
                // The resize cursor stays for the whole drag, even after the pointer leaves the
                // handle.
                grabbing.value != null -> PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))
                hovered != null -> PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))
                else -> PointerIcon.Default
            },
            /* overrideDescendants = */
            false,
        )
        .onPointerEvent(PointerEventType.Move) { onHoverMove(hover, this, it) }
        .onPointerEvent(PointerEventType.Exit) { onHoverExit(hover, this, it) }
        .onPointerEvent(PointerEventType.Scroll) {
            onScroll(
                view,
                isPlaying,
                start,
                onZoom,
                pxPerSecond,
                density,
                width,
                waveform,
                this,
                it,
            )
        }
        .pointerInput(handles, map, pxPerSecond) {
            awaitEachGesture {
                gestureHandler(
                    this,
                    view,
                    pxPerSecond,
                    onSelect,
                    onSeek,
                    shownStart,
                    labelHeightPx,
                    handles,
                    map,
                    chipHitHalfWidth,
                    hitSlopPx,
                    grabbing,
                    waveform,
                    dragTime,
                    width,
                    onDrop,
                )
            }
        }
    Canvas(pinch) {
        drawSyncTimeline(
            labelHeightPx,
            density,
            start,
            pxPerSecond,
            waveform,
            color,
            beats,
            handles,
            map,
            selected,
            hovered,
            textMeasurer,
            clock,
            width,
            grabbing,
            dragTime,
            this,
        )
    }
}
