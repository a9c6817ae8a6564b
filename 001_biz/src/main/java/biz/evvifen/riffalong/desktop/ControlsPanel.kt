package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.practice.Instrument
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.song.pitchName
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.tutorial.Tutorial
import kotlin.math.roundToInt

/** The speeds the speed menu offers, as fractions of full speed. */
private val SPEEDS = listOf(0.5f, 0.6f, 0.7f, 0.75f, 0.8f, 0.85f, 0.9f, 1f)

/** The pitch shifts the pitch menu always offers, in semitones, highest first. */
private val PITCHES = listOf(2, 1, 0, -1, -2)

/**
 * The transport under the score for a song with audio: fold, play, the clock and the scrubber,
 * then speed, pitch, loop, clicks, sync, your part and the mix, with the mix's row over it while
 * it's open. Folded, only the fold, play, clock and scrubber stay.
 */
@Composable
fun ControlsPanel(state: DesktopState, controller: SongController) {
    val c = controller
    val playing by c.player.isPlaying.collectAsState()
    val duration by c.player.duration.collectAsState()
    val stems by c.player.stems.collectAsState()
    // The separated parts, in the order keys 1–6 use; none while the original plays.
    val parts = remember(stems) { c.stemIds }
    val folded = Prefs.controlsCollapsed
    Column(Modifier.fillMaxWidth().background(theme.surface)) {
        // X reopens folded controls with the mix showing, so the mix never shows folded.
        if (c.showingMix && !folded) {
            MixRow(c, parts)
            Hairline()
        }
        Row(
            Modifier.fillMaxWidth().height(if (folded) 34.dp else 48.dp).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolButton(
                if (folded) Icons.chevronUp else Icons.chevron,
                if (folded) "Show the controls" else "Fold the controls",
                { Prefs.controlsCollapsed = !folded },
                Modifier.probe("fold"), tint = theme.muted,
            )
            ToolButton(
                if (playing) Icons.pause else Icons.play, if (playing) "Pause" else "Play", state::playPause,
                Modifier.probe("play").coached(Tutorial.Step.Play, c), hint = "Space",
            )
            Clock(c)
            Scrubber(state, c, duration, Modifier.weight(1f))
            Text(time(duration), style = Type.time)
            if (!folded) {
                Spacer(Modifier.width(6.dp))
                SpeedControl(c)
                PitchControl(c)
                LoopControl(state, c)
                ClicksControl()
                // Tap sync needs a tab.
                if (c.song.tabFileName != null) SyncControl(c)
                PartControl(c, parts.isNotEmpty())
                ToolButton(
                    Icons.mix, "Mix", { c.showingMix = !c.showingMix }, Modifier.probe("mix"),
                    shortcut = "X", open = c.showingMix,
                )
            }
        }
    }
}

/** The playhead's time; on its own so the clock's ticks recompose only this. */
@Composable
private fun Clock(c: SongController) {
    val now by c.player.clock.collectAsState()
    Text(time(now), style = Type.clock, modifier = Modifier.widthIn(min = 44.dp))
}

/**
 * The whole song as a line: the part played so far, the loop and the tricky bars. A press or a
 * drag seeks there.
 */
@Composable
private fun Scrubber(state: DesktopState, c: SongController, duration: Double, modifier: Modifier) {
    val now by c.player.clock.collectAsState()
    val loop by c.player.loop.collectAsState()
    // A song whose length isn't known yet gets a range of one second, so the slider never
    // divides by zero.
    val end = maxOf(duration, 1.0).toFloat()
    val marks = buildList {
        loop?.let { add(it.start.toFloat()..it.endInclusive.toFloat() to Ui.on) }
        for (range in c.trickyRanges) add(range.start.toFloat()..range.endInclusive.toFloat() to theme.tricky)
    }
    ThinSlider(now.toFloat(), 0f..end, { state.seek(it.toDouble()) }, modifier.probe("scrubber"), marks = marks)
}

/**
 * A thin bar over [range] with a knob at [value]; a press or a drag on it calls [onChange] with
 * the value under the pointer. [marks] are spans drawn over the bar in their own colours.
 */
@Composable
private fun ThinSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = theme.mark,
    marks: List<Pair<ClosedFloatingPointRange<Float>, Color>> = emptyList(),
) {
    // The bar's width in pixels, for turning a pointer's x into a value.
    val width = remember { mutableStateOf(0f) }
    // The gesture handlers outlive a recomposition, so they call the latest onChange.
    val change by rememberUpdatedState(onChange)
    Canvas(
        modifier.height(20.dp)
            .onSizeChanged { width.value = it.width.toFloat() }
            .pointerInput(range) { detectTapGestures(onPress = { thinSliderPress(change, range, width, it) }) }
            .pointerInput(range) { detectHorizontalDragGestures { drag, _ -> change(at(range, width, drag.position.x)) } }
            .pointerHoverIcon(PointerIcon.Hand),
    ) {
        val y = size.height / 2
        val line = 4.dp.toPx()
        // A value outside the range is drawn at the nearer end.
        fun x(v: Float) = ((v - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f) * size.width
        drawLine(Ui.pressed, Offset(0f, y), Offset(size.width, y), line, StrokeCap.Round)
        drawLine(color, Offset(0f, y), Offset(x(value), y), line, StrokeCap.Round)
        for ((span, tint) in marks) drawLine(tint, Offset(x(span.start), y), Offset(x(span.endInclusive), y), line, StrokeCap.Round)
        drawCircle(color, 6.dp.toPx(), Offset(x(value), y))
    }
}

/** Runs [action] when the right button goes down over the element. */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.onRightClick(action: () -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) action() }

/**
 * The speed: a click opens the speeds (Pro), a right-click the speed trainer. The menu is open
 * while [SongController.showingSpeeds] is set, which the coach's Show me sets too.
 */
@Composable
private fun SpeedControl(c: SongController) {
    val rate by c.player.rate.collectAsState()
    Box {
        // The right press is caught around the pill, as the part button's is: the pill's own click
        // takes it first.
        Tip("Speed", "[  ]", Modifier.onRightClick(c::openTrainer)) {
            Pill(
                "Speed", c::openSpeeds,
                Modifier.probe("speed").coached(Tutorial.Step.SlowDown, c),
            ) { tint ->
                Icon(Icons.speed, null, Modifier.size(16.dp), tint = tint)
                Text("${(rate * 100).roundToInt()}%", maxLines = 1, style = Type.pill.copy(color = tint))
            }
        }
        if (c.showingSpeeds) {
            DropMenu({ c.showingSpeeds = false }, 160.dp) {
                for (speed in SPEEDS) {
                    MenuRow("${(speed * 100).roundToInt()}%", {
                        c.showingSpeeds = false
                        c.player.setRate(speed)
                    }, selected = (rate * 100).roundToInt() == (speed * 100).roundToInt())
                }
            }
        }
    }
}

/** The pitch: the shifts around the original, the tab's standard-tuning shift, and the tuner. */
@Composable
private fun PitchControl(c: SongController) {
    val semitones by c.player.semitones.collectAsState()
    var open by remember { mutableStateOf(false) }
    Box {
        Tip("Pitch", "{  }") {
            Pill("Pitch", { open = true }, Modifier.probe("pitch")) { tint ->
                Icon(Icons.pitch, null, Modifier.size(16.dp), tint = tint)
                // Shifted pitch shows as a signed count, e.g. "+2".
                Text(if (semitones == 0) "Pitch" else "%+d".format(semitones), maxLines = 1, style = Type.pill.copy(color = tint))
            }
        }
        if (open) {
            val suggested = c.suggestedPitch
            DropMenu({ open = false }, 230.dp) {
                // The shift that puts a tuned-down tab in standard tuning joins the list when it
                // lies outside it.
                for (shift in (PITCHES + listOfNotNull(suggested)).distinct().sortedDescending()) {
                    MenuRow(pitchName(shift), {
                        open = false
                        c.setPitch(shift)
                    }, selected = shift == semitones, detail = if (shift == suggested && shift != 0) "Standard tuning" else null)
                }
                MenuDivider()
                MenuRow("Tuner…", {
                    open = false
                    c.showingTuner = true
                })
            }
        }
    }
}

/**
 * With no loop, loops the bar under the playhead; while looping, says what's looping and stops it
 * on a click, with Tricky beside it to mark those bars.
 */
@Composable
private fun LoopControl(state: DesktopState, c: SongController) {
    val loop by c.player.loop.collectAsState()
    val current = loop
    if (current == null) {
        ToolButton(Icons.loop, "Loop this bar", { state.toggleLoop(c) }, Modifier.probe("loop"), shortcut = "L")
        return
    }
    val bars = c.tab.selection?.bars ?: c.barsBetween(current.start, current.endInclusive)
    // Bars count from 0 and show from 1.
    val label = when {
        bars == null -> "Loop"
        bars.first == bars.last -> "Bar ${bars.first + 1}"
        else -> "Bars ${bars.first + 1}–${bars.last + 1}"
    }
    WordPill(label, c::clearLoop, Modifier.probe("loop"), Icons.close, semantics = "Stop looping", shortcut = "Esc", active = true)
    WordPill(
        "Tricky", { c.pedal("tricky") }, Modifier.coached(Tutorial.Step.Tricky, c),
        semantics = "Mark these bars as tricky", shortcut = "T", active = c.selectionIsTricky,
    )
}

/** The metronome and the count in. */
@Composable
private fun ClicksControl() {
    var open by remember { mutableStateOf(false) }
    Box {
        Pill("Clicks", { open = true }, Modifier.probe("clicks")) { tint ->
            Icon(Icons.metronome, null, Modifier.size(16.dp), tint = tint)
            Text("Clicks", maxLines = 1, style = Type.pill.copy(color = tint))
        }
        if (open) {
            DropMenu({ open = false }, 300.dp) {
                // Each switch shows the current Prefs value and writes any toggle straight back
                // to Prefs.
                MenuSwitch("Metronome", "Clicks on every beat as the song plays", Prefs.metronome, "K") { Prefs.metronome = it }
                MenuSwitch("Count in", "A bar of clicks before playing and each loop", Prefs.countIn, "C") { Prefs.countIn = it }
                MenuNote("A foot pedal works too: Page Down plays and pauses, Page Up goes back a bar or to the top of the loop, T marks as tricky.")
            }
        }
    }
}

/** Tap sync on a click; the other ways of lining up on a right-click. */
@Composable
private fun SyncControl(c: SongController) {
    var open by remember { mutableStateOf(false) }
    val close: () -> Unit = { open = false }
    Box {
        Tip("Sync: click the note you hear", "Y", Modifier.onRightClick { open = true }) {
            // The caller's tint colours both the icon and the label, and maxLines = 1 keeps the
            // pill to one row.
            Pill("Sync", c::startTapSync, Modifier.probe("sync")) { tint ->
                Icon(Icons.tapSync, null, Modifier.size(18.dp), tint = tint)
                Text("Sync", maxLines = 1, style = Type.pill.copy(color = tint))
            }
        }
        if (open) {
            DropMenu(close, 270.dp) {
                MenuRow("Line up on the waveform", { close(); c.openSyncEditor() }, shortcut = "W", icon = Icons.waveform)
                // Disabled while an automatic sync runs, and until the stems are ready.
                MenuRow(
                    if (c.autoSyncing) "Lining up…" else "Line up automatically",
                    { close(); c.runAutoSync(replacingPoints = true) },
                    enabled = !c.autoSyncing && c.song.stemsReady, icon = Icons.loop,
                )
                if (c.syncUndo.isNotEmpty()) {
                    MenuRow("Undo sync change", { close(); c.undoSync() }, icon = Icons.undo)
                }
            }
        }
    }
}

/**
 * Your part: a click mutes it; a right-click offers Listen, then play and the instrument you
 * play. Needs separated parts.
 */
@Composable
private fun PartControl(c: SongController, hasParts: Boolean) {
    val muted by c.player.muted.collectAsState()
    val instrument = c.instrument
    val out = c.partStem in muted
    var open by remember { mutableStateOf(false) }
    Box {
        ToolButton(
            Icons.of(instrument), if (out) "Bring back ${instrument.part}" else "Mute ${instrument.part}",
            { c.toggleMute(c.partStem) },
            Modifier.probe("mute").coached(Tutorial.Step.MuteGuitar, c).onRightClick { open = true },
            shortcut = "M", enabled = hasParts, open = out,
        )
        if (open) {
            DropMenu({ open = false }, 260.dp) {
                MenuSwitch("Listen, then play", "Loops take turns: hear the part, then play it", Prefs.listenThenPlay) {
                    c.toggleListenThenPlay()
                }
                MenuDivider()
                MenuHeading("You play")
                for (option in Instrument.entries) {
                    MenuRow(option.displayName, {
                        open = false
                        Prefs.instrument = option.raw
                    }, selected = option == instrument, icon = Icons.of(option))
                }
            }
        }
    }
}

/**
 * The mix: stems or the original recording, then each part with a speaker to mute it, a slider
 * for its level and Solo to hear only that part.
 */
@Composable
private fun MixRow(c: SongController, parts: List<String>) {
    val muted by c.player.muted.collectAsState()
    val soloed by c.player.soloed.collectAsState()
    val volumes by c.player.volumes.collectAsState()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Until the parts are separated, the original is all there is.
        if (c.song.stemsReady) {
            Segmented(
                options = listOf(false to "Stems", true to "Original"),
                selected = c.preferOriginal,
                onSelect = c::switchAudio,
                modifier = Modifier.width(170.dp),
            )
        }
        parts.forEachIndexed { index, id ->
            val off = id in muted
            // Keys 1–6 follow the same order as the parts here.
            val key = "${index + 1}"
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ToolButton(
                        if (off) Icons.speakerOff else Icons.speaker,
                        if (off) "Unmute ${c.label(id)}" else "Mute ${c.label(id)}",
                        { c.toggleMute(id) }, Modifier.probe("mute.$id"),
                        shortcut = key, size = 26.dp, iconSize = 16.dp,
                        tint = if (off) theme.muted else theme.stem(id),
                    )
                    Text(
                        c.label(id), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = Type.label.copy(color = if (off) theme.muted else theme.ink),
                    )
                }
                ThinSlider(volumes[id] ?: 1f, 0f..1f, { c.player.setVolume(id, it) }, Modifier.fillMaxWidth(), theme.stem(id))
                // A second click on the soloed part hears the whole mix again.
                WordPill(
                    "Solo", { c.player.setSoloed(if (soloed == id) null else id) },
                    semantics = "Hear only ${c.label(id)}", shortcut = "⌥ $key", height = 22.dp, active = soloed == id,
                )
            }
        }
    }
}
