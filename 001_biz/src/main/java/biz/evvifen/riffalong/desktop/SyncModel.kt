/*
 * Backs an editor that aligns a tab's bars to audio. It loads bar and beat times from the tab and
 * a waveform for the mix or a stem, then derives handles from bar lines and manual sync points.
 * Pinning, unpinning and nudging each build a new TabTimeMap and pass it through save, which
 * stores the previous map for undo before handing the new one to the controller. Key presses drive
 * those same edits, plus navigation and zoom. Bars and beats stay empty until load runs, and
 * loadSource reads other waveforms on demand.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.evvifen.riffalong.core.SyncPoint
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.sync.Waveform
import java.io.File
import kotlin.math.abs
import kotlin.math.max

// Sync editor: a waveform to align against, bar handles pinned to attacks,
// horizontal zoom/scroll, and keyboard nudging. Edits go through SyncPoints in the
// tab's time map, with undo.
internal class SyncModel(val c: SongController, val state: DesktopState) {
    private val player get() = c.player
    private val tab get() = c.tab
    private val stems: Map<String, File> by lazy { state.app.library.stemFiles(c.song) }
    private val audio: File by lazy { state.app.library.decodedFile(c.song) }

    internal var bars: List<Pair<Double, Int>> by mutableStateOf(emptyList()) // (abs secs, bar#)
    internal var beats: List<Double> by mutableStateOf(emptyList()) // abs secs
    internal var source: WaveSource by mutableStateOf(WaveSource.Mix)
    internal val waveforms = mutableStateMapOf<WaveSource, Waveform>()
    internal val view = TimelineView()
    internal var selected: Double? by mutableStateOf(null) // tabTime of focused handle
    internal var undo: List<TabTimeMap> by mutableStateOf(emptyList())
    /**
     * Set before the suspending read, so a second call made while loading also returns at once.
     */
    private var loaded = false

    internal fun files(s: WaveSource): List<File> = when (s) {
        WaveSource.Mix -> listOf(audio)
        // Guitar falls back to the "other" stem, and a missing stem gives an empty list, which
        // keeps that source out of available.
        WaveSource.Guitar -> listOfNotNull(stems["guitar"] ?: stems["other"])
        WaveSource.Bass -> listOfNotNull(stems["bass"])
        WaveSource.Drums -> listOfNotNull(stems["drums"])
    }
    internal val available get() = WaveSource.entries.filter { it != WaveSource.Mix && files(it).isNotEmpty() }

    internal suspend fun load() {
        if (loaded) return
        loaded = true
        bars = tab.barTimes().map { it.start to it.bar }
        beats = tab.beatTimes()
        view.start = maxOf(0.0, player.currentTime - 2)
        // Only a non-null result is stored, so without an entry loadSource will read the file
        // again.
        Waveform.read(files(WaveSource.Mix))?.let { waveforms[WaveSource.Mix] = it }
    }

    internal suspend fun loadSource() {
        val s = source
        if (waveforms[s] == null) Waveform.read(files(s))?.let { waveforms[s] = it }
    }

    private fun commit(next: TabTimeMap, refill: Boolean) {
        c.apply(next)
        if (refill) c.fillSyncPoints(false)
    }

    internal fun save(next: TabTimeMap, refill: Boolean) {
        // The map pushed is the one before this change. The list keeps the newest 50, so a 51st
        // save drops the oldest.
        undo = (undo + tab.timeMap).takeLast(50)
        commit(next, refill)
    }

    internal fun undoLast() {
        // Restores without pushing anything, so an undone step cannot be redone.
        undo.lastOrNull()?.let { commit(it, false); undo = undo.dropLast(1) }
    }

    internal fun pin(handle: Handle, audioTime: Double) {
        var m = tab.timeMap
        // A manual point within 20 ms of the handle is removed first, so re-pinning moves it
        // instead of adding a second point. The new audio time is clamped at zero.
        m.points.indexOfFirst { !it.isAutomatic && abs(it.tabTime - handle.tabTime) < 0.02 }
            .let { if (it >= 0) m = m.removingAt(it) }
        m = m.adding(SyncPoint(max(0.0, audioTime), handle.tabTime, handle.bar), replaceWithin = 0.2)
        save(m, true)
        selected = handle.tabTime
    }

    internal fun unpin(handle: Handle) {
        // When no manual point matches, nothing is saved and nothing is added to undo.
        val idx = tab.timeMap.points.indexOfFirst { !it.isAutomatic && abs(it.tabTime - handle.tabTime) < 0.02 }
        if (idx >= 0) save(tab.timeMap.removingAt(idx), true)
    }

    // Nudge onto the next detected attack in that direction, or by 10 ms if none.
    internal fun nudge(handle: Handle, direction: Int, fine: Boolean = false) {
        val now = tab.timeMap.audioTime(handle.tabTime)
        val attacks = waveforms[source]?.attacks ?: doubleArrayOf()
        // With now = 10.0, a forward nudge takes the first attack in (10.015, 10.6). first and
        // last pick the nearest attack only if the attacks are in ascending order. Fine mode skips
        // the search.
        val hit = if (fine) null
        else if (direction >= 0) attacks.firstOrNull { it > now + 0.015 && it < now + 0.6 }
        else attacks.lastOrNull { it < now - 0.015 && it > now - 0.6 }
        pin(handle, hit ?: (now + 0.01 * direction))
    }

    internal fun select(handle: Handle) {
        selected = handle.tabTime
        player.seek(maxOf(0.0, tab.timeMap.audioTime(handle.tabTime) - 1.5))
    }

    // Zoom about a time (the given one when known, the view centre otherwise).
    internal fun zoom(by: Float, around: Double? = null, width: Float = 1000f) {
        // With start 0, 100 px/s and width 1000, the centre is 5 s at x = 500. After zooming by
        // 1.25 the scale is 125 px/s and start is 5 − 500/125 = 1.0, so 5 s stays at pixel 500.
        val centre = around ?: (view.start + (width / 2) / view.perSecond)
        val x = (centre - view.start) * view.perSecond
        view.perSecond = (view.perSecond * by).coerceIn(15f, 800f)
        view.start = max(-1.0, centre - x / view.perSecond)
    }

    // Keyboard handling. Returns whether it consumed the event.
    fun keys(key: String, mod: Boolean, shift: Boolean): Boolean {
        // Read once because handles and current are recomputed on every access.
        val h = current
        when (key.lowercase()) {
            "arrowleft", "arrowright" -> {
                if (mod) return false
                val dir = if (key == "ArrowLeft") -1 else 1
                if (h != null) nudge(h, dir, fine = shift) else player.seek(maxOf(0.0, player.currentTime + 0.25 * dir))
                return true
            }
            "delete", "backspace" -> { if (h != null && h.pinned) unpin(h); return true }
            "z" -> { if (!mod) return false; undoLast(); return true }
            "." , "," -> {
                // Steps between bar handles only, starting from the selected handle or the
                // playhead's tab time. The 1 ms margin keeps it from matching the handle it starts
                // on.
                val onBars = handles.filter { it.bar != null }
                val from = h?.tabTime ?: tab.timeMap.tabTime(player.currentTime)
                val next = if (key == ",") onBars.lastOrNull { it.tabTime < from - 0.001 }
                else onBars.firstOrNull { it.tabTime > from + 0.001 }
                if (next != null) select(next)
                return true
            }
            "=", "+" -> { if (mod) return false; zoom(1.25f); return true }
            "-", "_" -> { if (mod) return false; zoom(0.8f); return true }
            "p" -> {
                // Pinning at the handle's current mapped audio time fixes it where it already
                // sits.
                if (h != null) if (h.pinned) unpin(h) else pin(h, tab.timeMap.audioTime(h.tabTime))
                return true
            }
            "escape", "enter" -> { c.showingSyncEditor = false; return true }
        }
        // Unhandled keys return false so they can pass on to other handlers.
        return false
    }

    // Handles: one per bar line (pinned when a manual point sits on it), plus any
    // manual point that matches no bar line.
    internal val handles: List<Handle> get() {
        val manual = tab.timeMap.manualPoints
        val out = bars.map { (t, bar) ->
            Handle(t, bar, manual.any { abs(it.tabTime - t) < 0.02 })
        }.toMutableList()
        // These handles have a null bar, so "," and "." skip them.
        manual.forEach { if (bars.none { (t, _) -> abs(t - it.tabTime) < 0.02 }) out += Handle(it.tabTime, null, pinned = true) }
        return out.sortedBy { it.tabTime }
    }

    /**
     * If the selected handle no longer exists, this yields null while selected keeps its value.
     */
    internal val current get() = selected?.let { s -> handles.firstOrNull { abs(it.tabTime - s) < 0.001 } }
}
