/*
 * Builds and runs the session for the open song inside Compose, keyed by song id so that a new id
 * throws away the old controller, coroutine scope and effects and builds fresh ones. A disposable
 * effect routes each editor message to the desktop state or the controller by its type field. It
 * then sets up the controller, publishes it on the state and attaches any pending tab. Further
 * effects refetch or upload chord edits when their keys change. A set of child coroutines copies
 * the controller's flows into the tab, editor and recording for as long as the session is
 * composed.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * One open song's session: creates its [SongController], wires the editor's
 * messages to the desktop state, and runs the session's loops. Recreated only
 * when the song changes.
 */
@Composable
fun SongSession(state: DesktopState) {
    // With no song id nothing is composed, so no controller exists and state.controller is left as
    // it is.
    val id = state.songId ?: return
    val app = state.app
    key(id) {
        val scope = rememberCoroutineScope()
        // Inside key(id) this runs once per song id, so recompositions of the same song reuse the
        // same controller.
        val c = remember { SongController(app.context, id, scope) }
        DisposableEffect(Unit) {
            state.editor.reset()
            c.tab.onOther = { msg ->
                when ((msg["type"] as? JsonPrimitive)?.content) {
                    "notice" -> {
                        val text = (msg["message"] as? JsonPrimitive)?.content
                        state.editor.notice = text
                        // The notice is cleared after 2500 ms only if it is still the same text.
                        // For example, notice A shown at 0 ms and notice B at 1000 ms: A's timer
                        // fires at 2500 ms, sees B and leaves it up.
                        scope.launch { delay(2500); if (state.editor.notice == text) state.editor.notice = null }
                    }
                    "editorError" -> state.editor.error = (msg["message"] as? JsonPrimitive)?.content
                    "stepTo" -> {
                        val tabTime = (msg["time"] as? JsonPrimitive)?.doubleOrNull
                        if (tabTime != null) {
                            // The tab time is mapped to audio time and then clamped, so a mapped
                            // value of -0.3 seeks to 0.0.
                            state.seek(c.tab.timeMap.audioTime(tabTime).coerceAtLeast(0.0))
                            (msg["pitches"] as? JsonArray)?.forEach { p ->
                                (p as? JsonPrimitive)?.intOrNull?.let { c.player.pluck(it) }
                            }
                        }
                    }
                    "key" -> {
                        val key = (msg["key"] as JsonPrimitive).content
                        // A modifier flag that is missing or not a boolean counts as false.
                        val mod = (msg["mod"] as? JsonPrimitive)?.booleanOrNull ?: false
                        val shift = (msg["shift"] as? JsonPrimitive)?.booleanOrNull ?: false
                        val alt = (msg["alt"] as? JsonPrimitive)?.booleanOrNull ?: false
                        state.command(key, mod, shift, alt)
                    }
                    "caret" -> state.editor.reported(msg)
                    // The player finished loading: reveal the cursor, in play
                    // mode only.
                    "playerReady" -> if (state.mode == Mode.Play) state.revealCursor()
                    "audition" -> (msg["pitch"] as? JsonPrimitive)?.intOrNull?.let { c.player.pluck(it) }
                    // Play back the recording from the given time.
                    "playFrom" -> (msg["time"] as? JsonPrimitive)?.doubleOrNull?.let { c.hearRecording(it) }
                }
            }
            // When the sound output stops, tell the user.
            c.player.onInterrupted = { c.show("Paused: the sound output stopped.") }
            // The controller is set up before it is published on the state, so a reader of
            // state.controller gets one that is already set up.
            c.setUp()
            state.controller = c
            // A tab already picked for this song: attach it as if opened from a file.
            val pending = state.pendingTab
            // The pending tab is used only if it was picked for this song id. It is cleared before
            // attaching so that it is attached just once.
            if (pending != null && pending.first == id) {
                state.pendingTab = null
                c.attachTab(pending.second, "file")
            }
            onDispose {
                // The controller is unpublished before dispose runs, so the state never points at
                // a disposed controller.
                state.controller = null
                c.dispose()
            }
        }

        // Reading value from the whole map recomposes on every change to that map. The entry is
        // null until this song has one.
        val songAnalysis = app.analyzer.analyses.collectAsState().value[id]
        val heardWords = app.words.words.collectAsState().value[id]
        val duration by c.player.duration.collectAsState()
        // Community edits: refetch whenever the shared-edits key changes.
        LaunchedEffect(c.chords.sharedEditsKey(songAnalysis, duration)) {
            c.chords.fetchCommunityEdits(songAnalysis)
        }
        // Upload own edits once for each new own-edits key.
        val ownKey = c.chords.ownEditsKey(heardWords)
        // shared starts at the first key, so nothing is uploaded on first composition. If the key
        // goes from k1 to k2, one upload runs and shared becomes k2.
        var shared by remember { mutableStateOf(ownKey) }
        LaunchedEffect(ownKey) {
            if (ownKey != shared) { shared = ownKey; c.chords.uploadEdits(songAnalysis, heardWords) }
        }

        // This session's background loops.
        LaunchedEffect(Unit) {
            // Each launch is a child of this effect and is cancelled when the session leaves
            // composition.
            launch { c.version.versionTick.collect { c.version.check() } }
            launch { c.takes.collectChanges() }
            launch {
                c.drive.changes.collect {
                    c.takes.reload()
                    c.version.reloadCloudVersions()
                    c.words.reloadCloudWords()
                    c.editor.reloadCloudEdits()
                    c.library.reload()
                    // After the reloads, a tab with no bytes falls back to the drive tab.
                    if (c.tab.bytes == null) c.showDriveTabFallback()
                }
            }
            launch {
                c.chords.editsChanges.collect { does ->
                    val form = c.take.form
                    // The alignment offset is written only for a true event while the take has a
                    // form.
                    if (does && form != null) c.writeAlignmentOffset(form)
                }
            }
            launch { c.version.version.collect { v -> c.recording.version = v } }
            launch { c.words.words.collect { ws -> c.recording.words = ws } }
            launch { c.player.playing.collect { p -> c.tab.playing = p } }
            launch { snapshotFlow { state.mode }.collect { mode -> c.tab.mode = mode } }
            launch { c.recorder.recordingState.collect { rec -> state.editor.status = messageFor(rec) } }
            launch { c.player.position.collect { t -> c.tab.position = t } }
            launch { c.recorder.takes.collect { c.takes.reload() } }
            launch { app.songs.tuningPrefs.collect { t -> c.takes.tuningPrefs = t } }
            launch {
                // Only a change that includes this song's id reloads the take.
                app.takes.changes.collect { ids ->
                    if (ids.any { (songId, _) -> songId == id }) c.take.reload()
                }
            }
            launch { c.chords.chords.collect { ch -> c.tab.chords = ch } }
            launch { c.library.changes.collect { c.library.reload() } }
            launch { c.player.duration.collect { d -> c.tab.duration = d } }
            launch {
                // The editor is read once when this loop starts, and notices go to that instance.
                val editor = state.editor
                c.take.events.collect { text -> editor.notice = text }
            }
            // Live played notes reach the editor canvas in edit mode.
            launch {
                // The stream is switched on before its notes are collected. A note whose midi is 0
                // or below is dropped, and the mode is checked again for each note.
                c.pitchStream.active = true
                c.pitchStream.notes.collect { n -> if (n.midi > 0 && state.mode == Mode.Edit) state.editor.livePlayed(n.midi) }
            }
        }
    }
}
