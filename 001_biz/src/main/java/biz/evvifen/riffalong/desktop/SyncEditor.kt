/*
 * Builds the sync editor screen, where the user lines the tab's bars up against the recording's
 * waveform. SyncEditor reads the model, player and tab time map from the song controller and lays
 * out a header, a timeline canvas and a transport row. SyncTimeline turns pointer hover, wheel and
 * drag input into selections, seeks, pins and zoom changes through the model's callbacks. The
 * private draw helper paints the waveform, beat ticks, bar chips and playhead on each frame. The
 * draw helper also writes the measured lane width back into shared state, which the follow and
 * scroll logic read on later passes.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.audio.StemPlayer
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.sync.Waveform
import biz.evvifen.riffalong.theme.theme
import java.awt.Cursor
import java.awt.FileDialog
import java.io.File
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The sync step's single surface: a waveform over a timeline, a transport,
 * the bar buttons, and what is selected described next to them.
 */
@Composable
fun SyncEditor(state: DesktopState, c: SongController) {
    // The model, player and time map all come from the controller each time this recomposes, and
    // the rest of the body reads only these locals.
    val model = state.syncModel(c)
    val player = c.player
    val map = c.tab.timeMap
    val playing by player.isPlaying.collectAsState()
    val position by player.clock.collectAsState()
    val handles = model.handles
    val selected = model.current
    val view = model.view
    val source = model.source

    // Runs once for the composable's lifetime; the source-keyed effect below runs again each time
    // the user picks another waveform.
    LaunchedEffect(Unit) { model.load() }
    // Reload whenever the waveform source changes.
    LaunchedEffect(source) { model.loadSource() }

    Column(
        probe(
            Modifier.fillMaxWidth().background(theme.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            "syncEditor",
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Line up the bars", style = Type.title)
            Spacer(Modifier.weight(1f))
            // The two factors are reciprocals (0.8 × 1.25 = 1), so one zoom-out followed by one
            // zoom-in returns to the same scale.
            ToolButton(Icons.remove, "Zoom out", { model.zoom(0.8f) }, probe(Modifier, "sync.zoomOut"), shortcut = "−", tint = theme.muted)
            ToolButton(Icons.add, "Zoom in", { model.zoom(1.25f) }, probe(Modifier, "sync.zoomIn"), shortcut = "+", tint = theme.muted)
            var sourceMenu by remember { mutableStateOf(false) }
            Box {
                Pill(
                    "Waveform: ${source.title}", onClick = { sourceMenu = true },
                    modifier = probe(Modifier, "sync.source"),
                ) { tint ->
                    Icon(Icons.waveform, null, Modifier.size(16.dp), tint)
                    Text(source.title, maxLines = 1, style = Type.pill.copy(color = tint))
                }
                if (sourceMenu) {
                    DropMenu(onDismiss = { sourceMenu = false }, width = 170.dp) {
                        PopLabel("The recording")
                        // Only sources with a file to read: the whole song, then the stems there are.
                        for (it in listOf(WaveSource.Mix) + model.available) {
                            MenuChoice(
                                text = it.title, selected = it == source,
                                onClick = { model.source = it; sourceMenu = false },
                            )
                        }
                    }
                }
            }
            PrimaryButton("Done", { c.showingSyncEditor = false }, probe(Modifier, "sync.done"), shortcut = "Esc")
        }

        // The waveforms are cached per source, so switching back to a source already read shows it
        // at once instead of the reading message.
        val waveform = model.waveforms[source]
        Box(
            probe(Modifier.fillMaxWidth().height(168.dp).clip(RoundedCornerShape(10.dp)).background(theme.ground), "sync.timeline"),
            contentAlignment = Alignment.Center,
        ) {
            if (waveform == null) {
                // The waveform is still being read.
                Text("Reading the recording…", style = Type.small)
            } else {
                // Mix is drawn in the muted colour; a stem is drawn in its own colour, looked up
                // by its lower-cased name.
                SyncTimeline(
                    waveform,
                    color = source.takeIf { it == WaveSource.Mix }?.let { theme.muted }
                        ?: theme.stem(source.name.lowercase()),
                    clock = position, isPlaying = playing,
                    handles = handles, beats = model.beats, map = map, selected = model.selected,
                    view = view,
                    onSeek = { player.seek(it) },
                    onSelect = model::select, onDrop = model::pin, onZoom = model::zoom,
                )
            }
        }

        // Transport, readout, the bar buttons, the tools.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.height(40.dp)) {
            ToolButton(
                if (playing) Icons.pause else Icons.play, if (playing) "Pause" else "Play",
                { state.playPause() }, probe(Modifier, "sync.play"), shortcut = "Space", width = 36.dp, height = 24.dp,
            )
            Text(time(position, tenths = true), style = Type.time)
            Spacer(Modifier.size(6.dp))

            if (selected != null) {
                Column(Modifier.weight(1f)) {
                    // Bar indices are zero-based, so bar 0 is shown as "Bar 1"; a handle with no
                    // bar is a user-added point rather than a barline.
                    Text(selected.bar?.let { "Bar ${it + 1}" } ?: "Your sync point", maxLines = 1, style = Type.heading)
                    Text(
                        if (selected.pinned) "Pinned at ${precise(map.audioTime(selected.tabTime))}" else "Placed automatically",
                        maxLines = 1,
                        style = Type.small,
                    )
                }
                ToolButton(Icons.chevronLeft, "Move earlier", { model.nudge(selected, -1) }, probe(Modifier, "sync.earlier"), shortcut = "←")
                ToolButton(Icons.chevronRight, "Move later", { model.nudge(selected, +1) }, probe(Modifier, "sync.later"), shortcut = "→")
                if (selected.pinned) {
                    ToolButton(Icons.pinSlash, "Remove pin", { model.unpin(selected) }, probe(Modifier, "sync.unpin"), shortcut = "P", tint = theme.tricky)
                } else {
                    // Pinning an automatic handle fixes it at the audio time the map gives it now,
                    // so the handle does not move on screen.
                    ToolButton(Icons.pin, "Pin here", { model.pin(selected, map.audioTime(selected.tabTime)) }, probe(Modifier, "sync.pin"), shortcut = "P")
                }
            } else {
                Text(
                    "Drag a bar's number onto the beat where that bar starts; the bars after it follow. " +
                        "Drag the waveform or use the wheel to scroll, $MOD and the wheel to zoom.",
                    modifier = Modifier.weight(1f),
                    style = Type.small, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            WordPill("Undo", { model.undoLast() }, probe(Modifier, "sync.undo"), Icons.undo, enabled = model.undo.isNotEmpty(), shortcut = "$MOD Z")

            // The menu's open flag is kept as a MutableState object rather than only a delegate,
            // so AutoSyncMenuItems can close the menu itself.
            val moreState = remember { mutableStateOf(false) }
            var more by moreState
            Box {
                ToolButton(Icons.more, "More", { more = true }, probe(Modifier, "sync.more"))
                if (more) {
                    DropMenu(onDismiss = { more = false }, width = 240.dp, true) {
                        // Export is disabled when there are no handles, although what gets written
                        // is the map's points rather than the handles.
                        PopAction("Export the alignment…", Icons.share, enabled = model.handles.isNotEmpty(), probeKey = "sync.export") {
                            more = false
                            exportAlignment(model, map)
                        }
                        MenuDivider()
                        AutoSyncMenuItems(c, map, model, moreState)
                    }
                }
            }
        }
    }

}

/**
 * Formats seconds as minutes and zero-padded seconds with two decimals, e.g. 75.456 gives
 * "1:15.46" and 5.2 gives "0:05.20".
 */
private fun precise(t: Double): String = "%d:%05.2f".format((t / 60).toInt(), t % 60)

/**
 * Writes the sync points to a file the user picks, as JSON: each point's audio time, tab time
 * and bar, and whether it was placed automatically.
 */
private fun exportAlignment(model: SyncModel, map: TabTimeMap) {
    // Slashes, backslashes and colons in the song title are replaced with hyphens so the suggested
    // file name stays a single path component.
    val dialog = FileDialog(model.state.window, "Export the alignment", FileDialog.SAVE)
        .apply { file = "${model.c.song.title.replace(Regex("[/\\\\:]"), "-")} alignment.json" }
    // An AWT FileDialog is modal, so this call blocks until the user saves or cancels.
    dialog.isVisible = true
    // Null when the dialogue is cancelled; nothing is written.
    val picked = dialog.file ?: return
    // Any failure while encoding or writing is caught and reported as an alert, with a generic
    // phrase when the exception has no message.
    runCatching { File(dialog.directory, picked).writeText(Json.encodeToString(map.points)) }
        .onSuccess { model.c.show("Saved $picked.") }
        .onFailure { model.state.alert = "Couldn't save the alignment: ${it.message ?: "it couldn't be written"}" }
}

/**
 * The sync timeline: the waveform with the handles and beats drawn over it.
 * Handles can be selected and dragged to a new time, and the view can be
 * seeked, scrolled and zoomed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SyncTimeline(
    waveform: Waveform,
    color: Color,
    clock: Double,
    isPlaying: Boolean,
    handles: List<Handle>,
    beats: List<Double>,
    map: TabTimeMap,
    selected: Double?,
    view: TimelineView,
    onSeek: (Double) -> Unit,
    onSelect: (Handle) -> Unit,
    onDrop: (Handle, Double) -> Unit,
    onZoom: (Float, Double, Float) -> Unit,
) {
    // All pixel sizes are derived from the current density, so hit areas and chips keep the same
    // physical size on any screen.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelHeightPx = with(density) { 28.dp.toPx() }
    val hitSlopPx = with(density) { 14.dp.toPx() }
    val chipHitHalfWidth = with(density) { 8.dp.toPx() }
    val pxPerSecond = with(density) { view.perSecond.dp.toPx() }
    // Starts at 1 px as a marker for a lane that has not been measured yet; the draw pass writes
    // the real width.
    val width = remember { mutableStateOf(1f) }
    // Holds the handle being dragged; while it is set, the clock effect does not move the view, so
    // the drag target stays put.
    val grabbing = remember { mutableStateOf<Handle?>(null) }
    val dragTime = remember { mutableStateOf<Double?>(null) }
    val hover = remember { mutableStateOf<Offset?>(null) }
    // Follow is an armed state, not a flag: the view tracks the playhead while
    // the transport is moving and stops the moment it isn't.
    val wasPlaying = remember { mutableStateOf(isPlaying) }
    // Reacts only to real transitions of the playing flag, which the wasPlaying copy tracks; the
    // first launch sees no change.
    LaunchedEffect(isPlaying) {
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
        // Does nothing before the lane is measured, while playing (follow handles that case) or
        // while a handle is being dragged.
        if (width.value <= 1f || isPlaying || grabbing.value != null) return@LaunchedEffect
        // For example, a 900 px lane at 100 px/s shows 9 s; at start 20 s, a clock of 31 s is off
        // screen, so the start becomes 28 s.
        if (clock < view.start || clock > view.start + width.value / pxPerSecond) {
            view.start = (clock - width.value / pxPerSecond / 3).coerceAtLeast(0.0)
        }
    }
    // While following, the playhead sits one third of the way across the lane; early on the start
    // is held at 0, e.g. clock 2 s with a 9 s window gives start 0.
    val start = if (view.following && isPlaying) {
        (clock - width.value / pxPerSecond / 3).coerceAtLeast(0.0)
    } else {
        view.start
    }
    // Read by the long-lived gesture handler, so it always sees the current start.
    val shownStart = rememberUpdatedState(start)
    // Hit-tests the last hover position on each recomposition, giving the drawing and the cursor
    // the same idea of which handle is under the pointer.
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

    val timelineInput = Modifier
        .fillMaxSize()
        .semantics { describeWaveform(this) }
        .pointerHoverIcon(
            when {
                // The horizontal resize cursor shows both mid-drag and over a grabbable chip,
                // hinting that handles move only sideways.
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
            zoomOrScroll(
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
            // The handler restarts when the handles, the map or the scale change, so hit-testing
            // inside it works on current geometry.
            awaitEachGesture {
                syncTimelineGesture(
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
    // The canvas carries all the input modifiers, so the drawn lane and the input area always have
    // the same bounds.
    Canvas(timelineInput) {
        drawSyncTimeline(
            waveform,
            color,
            beats,
            handles,
            map,
            selected,
            hovered,
            textMeasurer,
            width,
            grabbing,
            dragTime,
            start,
            pxPerSecond,
            clock,
            density,
            labelHeightPx,
        )
    }
}

/** Menu rows for picking the waveform source; the current source is checked. */
@Composable
private fun SourceMenuItems(model: SyncModel, source: WaveSource, sourceMenu: MutableState<Boolean>) {
    // Each row's click action is remembered per model and source, so recomposing the menu does not
    // build new lambdas.
    model.available.forEach { s ->
        MenuRow(
            text = s.title,
            onClick = remember(model, s) {
                {
                    model.source = s
                    sourceMenu.value = false
                }
            },
            trailingCheck = s == source,
        )
    }
}

/**
 * Menu rows for running the automatic sync and, when sync points exist, clearing them all.
 */
@Composable
private fun AutoSyncMenuItems(
    c: SongController,
    map: TabTimeMap,
    model: SyncModel,
    more: MutableState<Boolean>,
) {
    // The item is disabled while an automatic sync is running, so a second run cannot be started
    // on top of it.
    MenuRow(
        text = if (c.autoSyncing) "Lining up…" else "Line up automatically",
        icon = Icons.loop,
        enabled = !c.autoSyncing,
        onClick = remember(c) {
            {
                more.value = false
                // The menu is closed before the run starts, so it is not left open while the sync
                // proceeds.
                c.runAutoSync(true)
            }
        },
    )
    if (map.points.isNotEmpty()) {
        MenuRow(
            text = "Clear all sync points",
            icon = Icons.delete,
            destructive = true,
            onClick = remember(model, map) {
                {
                    more.value = false
                    // Clearing saves an empty point list but keeps the map's offset; the selection
                    // is dropped too, because the handle it pointed at no longer exists.
                    model.save(TabTimeMap(emptyList(), map.offset), false)
                    model.selected = null
                }
            },
        )
    }
}

/** Drops the current selection and moves the player to the given time. */
private fun seekAndClear(model: SyncModel, player: StemPlayer, seconds: Double) {
    // The selection is cleared before seeking, so the transport row shows its help text instead of
    // the old point's details.
    model.selected = null
    player.seek(seconds)
}

/**
 * Plain setter for the previous playing flag.
 */
private fun setWasPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads the current value of the updated start state.
 */
private fun shownStartValue(state: State<Double>): Double = state.value

/**
 * Maps an audio time to an x position in the lane, e.g. start 10 s, 50 px/s and t 12 s give x 100.
 */
private fun toX(start: Double, px: Float, t: Double) =
    ((t - start) * px).toFloat()

/**
 * Keeps the view start between -1 s and the duration less half the lane width, so the end of the
 * recording can scroll to mid-lane. For example, 120 s at 100 px/s in an 800 px lane caps the
 * start at 116 s. For a recording shorter than half the lane, the cap drops to 0.
 */
internal fun clampStart(waveform: Waveform, width: MutableState<Float>, s: Double, perSecond: Float): Double =
    min(max(-1.0, s), max(0.0, waveform.duration - width.value / perSecond / 2))

/** The attack nearest to [audioTime] if it lies within [reach], else [audioTime] itself. */
internal fun snap(waveform: Waveform, audioTime: Double, reach: Double): Double =
    waveform.attacks.minByOrNull { abs(it - audioTime) }
        ?.takeIf { abs(it - audioTime) < reach }
        ?: audioTime

/**
 * A pin may not move across another pin: it stays between the pins on either side.
 */
internal fun limit(handles: List<Handle>, waveform: Waveform, map: TabTimeMap, audioTime: Double, handle: Handle): Double {
    // The handle being moved is left out by matching tab time within a millisecond, so it never
    // counts as its own neighbour.
    val pins = handles.filter { it.pinned && abs(it.tabTime - handle.tabTime) > 0.001 }
    // Picks the nearest pin on each side only if the handles are in ascending tab-time order. A
    // 0.05 s gap is kept from each neighbour; with no pin on a side, the bound is 0 or the
    // duration.
    val lo = pins.lastOrNull { it.tabTime < handle.tabTime }
        ?.let { map.audioTime(it.tabTime) + 0.05 } ?: 0.0
    val hi = pins.firstOrNull { it.tabTime > handle.tabTime }
        ?.let { map.audioTime(it.tabTime) - 0.05 } ?: waveform.duration
    // For example, with pins at 10 s and 14 s, a drag to 15 s lands at 13.95 s. If the pins are
    // under 0.1 s apart, max(lo, hi) keeps the range from inverting and the result is lo.
    return min(max(audioTime, lo), max(lo, hi))
}

/**
 * The handle under a click, if any: the one whose chip lies nearest to the pointer
 * within the hit slop.
 */
internal fun handleAt(
    labelH: Float,
    handles: List<Handle>,
    map: TabTimeMap,
    px: Float,
    inset: Float,
    hitSlop: Float,
    pos: Offset,
    viewStart: Double,
): Handle? {
    // Only the label strip, plus 8 px below it, responds to grabbing, so clicks lower down in the
    // waveform fall through to seeking.
    if (pos.y >= labelH + 8) return null
    // Each chip's hit centre is its barline x plus the inset, since chips sit to the right of
    // their lines. The closest chip within the slop wins, e.g. chips 10 px and 4 px away with a 14
    // px slop pick the 4 px one.
    return handles
        .map { it to abs(((map.audioTime(it.tabTime) - viewStart) * px).toFloat() + inset - pos.x) }
        .filter { (_, dx) -> dx < hitSlop }
        .minByOrNull { (_, dx) -> dx }?.first
}

private fun describeWaveform(receiver: SemanticsPropertyReceiver) {
    // Gives screen readers a description of the canvas, which has no text nodes of its own.
    receiver.contentDescription = "Waveform with bar lines. Drag a bar line onto its beat to pin it."
}

private fun onHoverMove(hover: MutableState<Offset?>, scope: AwaitPointerEventScope, event: PointerEvent) {
    // Tracks only the first pointer's position, which the hover hit-test uses.
    hover.value = event.changes.first().position
}

private fun onHoverExit(hover: MutableState<Offset?>, scope: AwaitPointerEventScope, event: PointerEvent) {
    // Clearing hover on exit removes the hover highlight and cursor once the pointer leaves the
    // lane.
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
    // Only the first pointer change is read; its scroll delta drives both scrolling and zooming.
    val change = event.changes.first()
    val delta = change.scrollDelta
    // While following, the shown start exists only as a derived value, so it is copied into the
    // view before follow is turned off; this keeps the view from jumping back.
    if (view.following && isPlaying) {
        view.start = viewStart
    }
    view.following = false
    if (!event.keyboardModifiers.isMetaPressed && !event.keyboardModifiers.isCtrlPressed) {
        // Both wheel axes scroll the timeline.
        val by = (delta.x + delta.y) * 30 * density.density
        view.start = clampStart(waveform, laneWidthPx, view.start + by / pxPerSecond, pxPerSecond)
    } else {
        // Meta/Ctrl + wheel zooms around the pointer.
        onZoom(exp(-delta.y * 0.08f), viewStart + change.position.x / pxPerSecond, laneWidthPx.value)
    }
    // Consuming the change keeps any scrollable parent from also handling the wheel event.
    change.consume()
}

private fun DrawScope.drawSyncTimeline(
    waveform: Waveform, color: Color,
    beats: List<Double>, handles: List<Handle>, map: TabTimeMap,
    selected: Double?, overHandle: Handle?,
    measurer: TextMeasurer,
    widthState: MutableState<Float>,
    grabbedState: MutableState<Handle?>,
    dragTimeState: MutableState<Double?>,
    start: Double, px: Float, clock: Double, density: Density,
    labelHeight: Float,
) {
    // The lane width is written to shared state during drawing, so the follow, scroll and clamp
    // logic read the measured size on later passes.
    widthState.value = size.width
    val top = labelHeight
    val mid = top + (size.height - top) / 2
    // The waveform fills the area below the label strip, centred, with 4 dp of margin above and
    // below.
    val half = (size.height - top) / 2 - 4.dp.toPx()
    run {
        val dp = density.density
        var x = 0f
        // Draws one column per dp, each using the peak over the time that column covers.
        // Near-silent columns (amplitude 0.01 or less) are skipped so silence stays empty.
        while (x < size.width) {
            val t = start + x / px
            val amp = waveform.peak(t, t + dp / px)
            if (amp > 0.01f) {
                val barHalf = amp * half
                drawRect(color.copy(alpha = 0.8f), Offset(x, mid - barHalf), Size(dp, 2f * barHalf))
            }
            x += dp
        }
    }
    /* Beat ticks only when they're far enough apart to read as a grid; zoomed out they would
     * blur into noise. */
    run {
        val tabBeats = beats.map { map.audioTime(it) }
        // The spacing is taken from the first two beats only, in screen pixels; with fewer than
        // two beats it is 0 and no ticks are drawn.
        val minSpacing = if (tabBeats.size > 1) (tabBeats[1] - tabBeats[0]) * px else 0.0
        if (minSpacing > (10 * density.density)) {
            for (t in tabBeats) {
                val beatX = toX(start, px, t)
                // Ticks more than 2 px outside the lane are skipped.
                if (beatX < -2f || beatX > size.width + 2f) continue
                drawLine(theme.ink.copy(alpha = 0.35f), Offset(beatX, top), Offset(beatX, top + 6.dp.toPx()), strokeWidth = 1f)
                drawLine(theme.ink.copy(alpha = 0.35f), Offset(beatX, size.height - 6.dp.toPx()), Offset(beatX, size.height), strokeWidth = 1f)
            }
        }
    }
    /* Bar labels are chips at each barline, numbered by bar. When they'd crowd (zoomed out) only
     * every Nth bar is labelled; strong and hovered handles always show theirs. */
    val barGap = run {
        // Takes the median gap between numbered handles, measured in tab time and scaled by the
        // audio pixels-per-second. With fewer than two numbered handles it falls back to 100 px.
        val widths = handles.filter { it.bar != null }.map { it.tabTime }.zipWithNext { a, b -> b - a }.sorted()
        if (widths.isEmpty()) 100f else (widths[widths.size / 2] * px).toFloat()
    }
    /* Label every barline when zoomed in; as bars get narrower, fewer labels qualify. */
    val labelEvery = kotlin.math.max(1, kotlin.math.ceil((28 * density.density) / kotlin.math.max(barGap, 1f)).toInt())
    for (h in handles) {
        val grabbedT = grabbedState.value
        // Handles are matched by tab time within a millisecond rather than by identity, so a
        // grabbed handle is still recognised after the list is rebuilt.
        val driven = grabbedT != null && kotlin.math.abs(grabbedT.tabTime - h.tabTime) < 0.001
        // The dragged handle is drawn at the live drag time until it is dropped; all other handles
        // use the map.
        val t = if (driven) dragTimeState.value ?: map.audioTime(h.tabTime) else map.audioTime(h.tabTime)
        val x = toX(start, px, t)
        // The cull margin is 30 dp past each edge, so a chip whose line is just off the left edge
        // still shows its part that overlaps the lane.
        if (x < -30 * density.density || x > size.width + 30 * density.density) continue
        val isSelected = selected != null && kotlin.math.abs(selected - h.tabTime) < 0.001
        val hovered = overHandle != null && kotlin.math.abs(overHandle.tabTime - h.tabTime) < 0.001
        // Pinned, dragged and selected handles are drawn strong, with a thicker line, a filled
        // chip and always a label.
        val strong = h.pinned || driven || isSelected
        val lineColor = when {
            driven || isSelected -> theme.accent
            h.pinned -> theme.mark
            hovered -> theme.ink.copy(alpha = 0.8f)
            else -> theme.ink.copy(alpha = 0.45f)
        }
        /* Line from below the label strip down to the bottom. */
        drawLine(
            lineColor,
            Offset(x, top), Offset(x, size.height),
            strokeWidth = if (strong) 2 * density.density else density.density,
        )
        /* Handles without a bar number always get a label; numbered ones when strong, hovered,
         * or on every Nth bar. */
        val isBarLabeled = h.bar?.let { strong || hovered || it % labelEvery == 0 } ?: true
        // Hovered and strong handles keep their labels even when labelEvery would skip their bar.
        if (isBarLabeled) {
            val label = h.bar?.let { "${it + 1}" } ?: "•"
            val lm = measurer.measure(label, TextStyle(color = if (strong) theme.onMark else theme.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = uiFont, fontFeatureSettings = "tnum"))
            // Chips are at least 18 dp wide, so single-digit numbers and the dot still give a
            // grabbable target.
            val chipW = kotlin.math.max(lm.size.width + 10 * density.density, 18 * density.density)
            val chipH = top - 6 * density.density
            val chipColor = when {
                strong -> lineColor
                hovered -> theme.muted.copy(alpha = 0.55f)
                else -> theme.raised
            }
            /* The chip sits just right of its own barline. */
            drawRoundRect(chipColor, Offset(x - 1, 3 * density.density), Size(chipW, chipH), CornerRadius(6 * density.density))
            drawText(lm, topLeft = Offset(x - 1 + (chipW - lm.size.width) / 2, 3 * density.density + (chipH - lm.size.height) / 2))
        }
        /* Readout only while actually seeking (mouse down), not for mere hover. */
        if (driven && dragTimeState.value != null) {
            val timeLabel = measurer.measure(precise(t), TextStyle(color = theme.ink, fontSize = 11.sp, fontFamily = uiFont, fontFeatureSettings = "tnum"))
            // The readout is pulled left when it would run past the right edge, keeping it inside
            // the lane.
            val rx = minOf(x + 6 * density.density, size.width - timeLabel.size.width - 6 * density.density)
            drawRect(theme.ground.copy(alpha = 0.85f), Offset(rx - 3 * density.density, size.height - timeLabel.size.height - 8 * density.density), Size(timeLabel.size.width + 6 * density.density, timeLabel.size.height.toFloat()))
            drawText(timeLabel, topLeft = Offset(rx, size.height - timeLabel.size.height - 8 * density.density))
        }
    }
    // The playhead is drawn last, so it stays on top of the handles and chips.
    val cx = toX(start, px, clock)
    drawLine(theme.ink, Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1.5f * density.density)
}
