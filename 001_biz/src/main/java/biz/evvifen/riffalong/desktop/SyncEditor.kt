package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme

/**
 * The sync step's single surface: a waveform over a timeline, a transport,
 * the bar buttons, and what is selected described next to them.
 */
@Composable
fun SyncEditor(state: DesktopState, c: SongController) {
    val model = state.syncModel(c)
    val player = c.player
    val map = c.tab.timeMap
    val playing by player.isPlaying.collectAsState()
    val position by player.clock.collectAsState()
    val handles = model.handles
    val selected = model.current
    val view = model.view
    val source = model.source

    // Keyed on Unit, this runs once when the editor enters composition, not on every
    // recomposition.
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
            // The two zoom factors are reciprocals (0.8 × 1.25 = 1), so zooming out and then in
            // returns to the same scale.
            ToolButton(Icons.remove, "Zoom out", { model.zoom(0.8f) }, probe(Modifier, "sync.zoomOut"), shortcut = "−", tint = theme.muted)
            ToolButton(Icons.add, "Zoom in", { model.zoom(1.25f) }, probe(Modifier, "sync.zoomIn"), shortcut = "+", tint = theme.muted)
            // The menu's open flag lives only in this composition and resets when the editor
            // leaves it.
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
                        for (it in WaveSource.entries) {
                            PopLabel("The recording")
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

        // Each source has its own waveform, which is null until it has been read.
        val audio = model.waveforms[source]
        Box(
            probe(Modifier.fillMaxWidth().height(168.dp).clip(RoundedCornerShape(10.dp)).background(theme.ground), "sync.timeline"),
            contentAlignment = Alignment.Center,
        ) {
            if (audio == null) {
                // The waveform is still being read.
                Text("Reading the recording…", style = Type.small)
            } else {
                SyncTimeline(
                    audio,
                    muted = source.takeIf { it == WaveSource.Mix }?.let { theme.muted }
                        ?: theme.stem(source.name.lowercase()),
                    playhead = position, playing = playing,
                    handles = handles, beats = model.beats, map = map, selected = model.selected,
                    view = view,
                    onTimeDrag = { t -> t?.let { player.seekTo(it) } },
                    onSelect = model::select, onDrag = model::pin, onZoom = model::zoom,
                )
            }
        }

        // Transport, readout, the bar buttons, the tools.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.height(40.dp)) {
            ToolButton(
                if (playing) Icons.pause else Icons.play, if (playing) "Pause" else "Play",
                { state.playPause() }, probe(Modifier, "sync.play"), shortcut = "Space", width = 36.dp, height = 24.dp,
            )
            Text(time(position, withMillis = true), style = Type.time)
            Spacer(Modifier.size(6.dp))

            if (selected != null) {
                Column(Modifier.weight(1f)) {
                    // Bar indexes count from zero, so they are shown one higher; a handle with no
                    // bar is the user's own sync point.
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
                    // Pins at the time the map already gives this handle, so pinning fixes it in
                    // place without moving it.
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
            // Undo stays disabled while there is nothing to undo.
            WordPill("Undo", { model.undoLast() }, probe(Modifier, "sync.undo"), Icons.undo, enabled = model.undo.isNotEmpty(), shortcut = "$MOD Z")

            var more by remember { mutableStateOf(false) }
            Box {
                ToolButton(Icons.more, "More", { more = true }, probe(Modifier, "sync.more"))
                if (more) {
                    DropMenu(onDismiss = { more = false }, width = 240.dp, true) {
                        // Exporting needs at least one handle, so the action is disabled until one
                        // exists.
                        PopAction("Export the alignment…", Icons.share, enabled = model.handles.isNotEmpty(), probeKey = "sync.export") {
                            // The menu closes before the export starts.
                            more = false
                            exportAlignment(model, map)
                        }
                    }
                }
            }
        }
    }

}

/**
 * Formats seconds as minutes and seconds with two decimals; 75.456 gives "1:15.46", and 65.2 gives
 * "1:05.20" because the seconds field is zero-padded to five characters.
 */
private fun precise(t: Double): String = "%d:%05.2f".format((t / 60).toInt(), t % 60)
