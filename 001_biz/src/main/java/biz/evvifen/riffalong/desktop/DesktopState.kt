package biz.evvifen.riffalong.desktop

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.RiffalongApp
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.catalog.Catalog
import biz.evvifen.riffalong.catalog.ListeningTaste
import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.lookUpMissingMetadata
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.pro.SongQuota
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.sources.BuyOptions
import java.awt.Desktop
import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The desktop app's state: the open song, the library, the side drawers, the dialogues
 * and the keyboard shortcuts.
 */
class DesktopState(
    val app: RiffalongApp,
    val scope: CoroutineScope,
) {
    /** What's open on the right; null shows the home screen. */
    var songId: String? by mutableStateOf(null)

    /** The open song's controller. */
    var controller: SongController? by mutableStateOf(null)

    /**
     * Changed only through switchTo, so entering and leaving Fix runs the editor and loop steps.
     */
    var mode: Mode by mutableStateOf(Mode.Play)
        private set

    /** Stand mode: the playing view on its own. */
    var stand: Boolean by mutableStateOf(false)
    var showLibrary: Boolean by mutableStateOf(true)

    /** The drawer open on the right edge, if any. */
    var panel: SidePanel? by mutableStateOf(null)

    /** Zoom for stand mode, remembered in the desktop preferences. */
    var standSize: Double by mutableStateOf(
        desktopPrefs.getString("standSize", null)?.toDoubleOrNull() ?: 1.6
    )

    /**
     * A getter with no backing field, so the standSize initializer above can call it before this
     * declaration is reached; each call fetches the "desktop" preferences again.
     */
    private val desktopPrefs: SharedPreferences
        get() = app.context.getSharedPreferences("desktop", android.content.Context.MODE_PRIVATE)

    var showShortcuts: Boolean by mutableStateOf(false)

    var query: String by mutableStateOf("")
    var searchFocused: Boolean by mutableStateOf(false)

    /** Bumped by ⌘K to ask for focus in the library's search box. */
    var focusSearch: Int by mutableStateOf(0)

    /** The window, used as the parent of file dialogues; null until it's set. */
    var window: ComposeWindow? = null

    /** The open tab's notation editor. See [TabEditor]. */
    val editor = TabEditor { controller?.tab }

    /** The online tab search being browsed for the open song; null shows nothing. See [TabBrowser]. */
    var tabBrowser: String? by mutableStateOf(null)

    /** True while the change-tab menu is open. */
    var changingTab: Boolean by mutableStateOf(false)

    /** The song whose info is being edited, if any. */
    var editingInfo: Song? by mutableStateOf(null)
    var showAcknowledgements: Boolean by mutableStateOf(false)

    var askingInstrument: Boolean by mutableStateOf(false)

    /** A message shown in a dialogue; null shows nothing. */
    var alert: String? by mutableStateOf(null)

    /** The add-a-song sources, created on first use. */
    val sources: AppSources by lazy {
        // Created on first access, not with the state.
        AppSources(app.context)
    }

    /** The add-a-song sheet's state when it's open; null shows nothing. See [AddSongModel]. */
    var addingSong: AddSongModel? by mutableStateOf(null)

    /** Account/plans dialogue. */
    var showAccount: Boolean by mutableStateOf(false)

    /** The words-language picker dialogue. */
    var choosingWordsLanguage: Boolean by mutableStateOf(false)

    /** The song-file import's progress while one is running; null otherwise. */
    var importing: Double? by mutableStateOf(null)

    /** The song-file export's progress — the mirror of [importing] for "Save song file". */
    var exporting: Double? by mutableStateOf(null)

    /** A tab opened from outside that still needs a song to go with; null = no question asked. */
    var tabNeedingSong: File? by mutableStateOf(null)

    /** A tab picked for a song that isn't open yet: the song's id and the tab file,
     *  kept until that song's controller exists. */
    var pendingTab: Pair<String, File>? = null

    /** A newer release, when there is one; null otherwise. */
    var update: Updates.Latest? by mutableStateOf(null)

    /** A sign-in is in flight. */
    var signingIn: Boolean by mutableStateOf(false)

    /** The startup sign-in prompt is on screen. */
    var signingInAtLaunch: Boolean by mutableStateOf(false)

    /**
     * Replaceable, so a different file picker can be used in place of the AWT dialogue.
     */
    var pickAudioFiles: () -> List<File> = ::audioFileDialog
    var openLink: (String) -> Unit = { url ->
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    /** Looks up a store's buy offer; replaceable, and finds none by default. */
    var lookUpOffer: suspend (String) -> BuyOptions.Offer? = { null }

    var suggestions: List<Catalog.Suggestion> by mutableStateOf(emptyList())

    suspend fun loadSuggestions() {
        // When not signed in or not linked, the list is emptied rather than left stale.
        if (!AccountStore.isSignedIn ||
            !ListeningTaste.isLinked()) {
            suggestions = emptyList()
            return
        }
        val fresh = Catalog.suggestions()
        // Counted only when the list changed and isn't empty.
        if (fresh.map { it.id } != suggestions.map { it.id } && fresh.isNotEmpty()) {
            Analytics.capture(
                AnalyticsEvent.SuggestionsShown,
                mapOf("count" to fresh.size))
        }
        suggestions = fresh
    }

    init {
        // Desktop's own default sizes, applied once; the flag keeps a later choice
        // from being overwritten on the next launch.
        if (!desktopPrefs.contains("sizesSet")) {
            // The same values resetZoom goes back to.
            Prefs.tabSize = 1.25
            Prefs.chordSize = 1.3
            desktopPrefs.edit().putBoolean("sizesSet", true).apply()
        }
    }

    /**
     * The sync editor's model, created on demand; a fresh one replaces it when the
     * controller changes.
     */
    private var sync: SyncModel? = null
    internal fun syncModel(c: SongController): SyncModel {
        val current = sync
        // Compared by identity: the same controller keeps its model, and any other controller gets
        // a new one.
        if (current != null && current.c === c) return current
        return SyncModel(c, this).also { sync = it }
    }

    fun syncClosed() { sync = null }

    fun toggle(which: SidePanel) { panel = if (panel == which) null else which }

    fun toggleStand() {
        // Fix mode is left only when entering stand mode; leaving stand mode keeps the mode.
        if (!stand && mode == Mode.Fix) switchTo(Mode.Play)
        controller?.showingSyncEditor = false
        stand = !stand
    }

    fun open(id: String) {
        if (id == songId) return
        // Fixing is ended against the current controller before the song changes.
        if (mode == Mode.Fix) switchTo(Mode.Play)
        songId = id
    }

    fun switchTo(new: Mode) {
        // With no song open, the mode stays as it is.
        val c = controller ?: return
        if (new == this.mode) return
        this.mode = new
        if (new == Mode.Fix) {
            c.showingSyncEditor = false
            // The loop is put back when fixing ends.
            val before = c.tab.selection?.bars
            val now = c.tab.timeMap.tabTime(c.player.currentTime)
            c.startFixingNotes()
            editor.setMode(true, now)
            loopBeforeFixing = before
        } else {
            // Read before setMode(false, null) so the "Saved" message reflects edits made during
            // this fixing session.
            val changed = editor.canUndo
            editor.setMode(false, null)
            c.doneFixing()
            if (changed) c.show("Saved. Undo all fixes is in the ⋯ menu.")
            loopBeforeFixing?.let {
                c.tab.select(it)
                c.selectionChanged()
            }
            // Cleared so a later fixing session can't restore a stale loop.
            loopBeforeFixing = null
            revealCursor()
        }
    }
    // The loop that was selected when fixing started.
    private var loopBeforeFixing: IntRange? = null

    fun seek(time: Double) {
        val c = controller ?: return
        c.player.seek(time)
        revealCursor()
    }

    /** Moves the tab's cursor to the player's time and scrolls it into view. */
    fun revealCursor() {
        val c = controller ?: return
        c.tab.setTime(c.player.currentTime)
        // Scrolled after a short delay.
        c.tab.runScript("setTimeout(function () { RiffalongAlphaTab.scrollToCursor(); }, 60)")
    }

    /** Seek to the start of the first of [bars] in the practice view's numbering. */
    fun seekToBars(bars: IntRange) {
        val c = controller ?: return
        // Matched on the bar's own number, not its list position; an unknown number doesn't seek.
        val bar = c.practice.bars.firstOrNull { it.bar == bars.first } ?: return
        seek(c.tab.timeMap.audioTime(bar.start))
    }

    /** Space. A video song uses the video player. */
    fun playPause() {
        val c = controller ?: return
        if (c.song.isVideo) {
            if (c.video.isPlaying) c.video.pause() else c.video.play()
            return
        }
        if (!c.hasAudio) return
        if (c.player.isPlaying.value) { c.player.pause(); return }
        // While fixing, play starts from the caret's note.
        if (mode == Mode.Fix) {
            // A mapped time below zero is clamped to the start of the audio.
            editor.caret?.time?.let { c.player.seek(c.tab.timeMap.audioTime(it).coerceAtLeast(0.0)) }
        }
        c.player.play()
    }

    /** Rewind to the song's start, then play. */
    fun playFromStart() {
        val c = controller ?: return
        if (c.song.isVideo) { c.video.seek(0.0); c.video.play(); return }
        if (!c.hasAudio) return
        c.player.seek(0.0)
        revealCursor()
        // Rewinding while playing keeps it playing rather than toggling it off.
        if (!c.player.isPlaying.value) c.player.play()
    }

    fun addAudioFile() {
        for (file in pickAudioFiles()) {
            // A `.riffalong` song file is imported rather than added as audio.
            if (file.extension.lowercase() == "riffalong") importSongFile(file) else add(file)
        }
    }

    /** Pick audio files (and `.riffalong` song files) with AWT's FileDialog. */
    internal fun audioFileDialog(): List<File> {
        val dialog = FileDialog(window, "Add an audio file", FileDialog.LOAD).apply {
            isMultipleMode = true
            filenameFilter = FilenameFilter { _, name ->
                val ext = name.substringAfterLast('.').lowercase()
                ext in AUDIO || ext == "riffalong"
            }
        }
        dialog.isVisible = true
        // The dialogue is modal, so this runs after it closes; a cancel gives an empty list.
        return dialog.files.toList()
    }

    /** Opens the add sheet for [song], searching by its title. */
    fun findYourCopy(song: Song) {
        ScoreView.current?.releaseFocus()
        addingSong = AddSongModel(this, upgrading = song).also { it.query = song.title }
    }

    fun add(file: File, upgrading: Song? = null) {
        scope.launch {
            runCatching {
                addFile(file, null, null, "file", upgrading)
            }.onFailure {
                // A full library is explained by the paywall addFile already raised;
                // other failures get an alert.
                if (it is OverSongLimit) return@launch
                alert = "Couldn't add ${file.name}: ${it.message ?: "the file couldn't be read"}."
            }
        }
    }

    /** Closes the add dialogue and shows the paywall for the song limit. */
    fun askForPro() {
        addingSong?.close()
        ProStore.paywall.value = ProReason.SongLimit
    }

    /**
     * Audio in, library entry out. Over the song limit (see [SongQuota]) this opens the
     * paywall and throws [OverSongLimit].
     */
    suspend fun addFile(
        file: File,
        title: String?,
        artist: String?,
        source: String,
        upgrading: Song? = null,
    ): Song {
        // The quota is checked before anything is imported, so a refused file never reaches the
        // library.
        if (!SongQuota.canAdd) {
            askForPro()
            throw OverSongLimit()
        }
        var song = if (upgrading != null) app.library.attachAudio(file, upgrading)
        else app.library.importAudio(file, title, artist)
        // Any source beginning with "server" is stored as "server" and everything else as "file";
        // analytics still gets the full source string.
        val from = if (source.startsWith("server")) "server" else "file"
        // If the update returns null, the song as imported is kept.
        song = app.library.update(song.id) { it.copy(addedFrom = from) } ?: song
        Analytics.capture(
            AnalyticsEvent.SongAdded,
            mapOf(
                "source" to source,
                "plan" to ProStore.plan,
                "replaced_video" to (upgrading != null),
            ),
        )
        // Counted only after the import succeeded; a throwing import never reaches this line.
        SongQuota.recordAdd()
        app.preparer.prepare(song)
        open(song.id)
        // Missing metadata is looked up in the background; failures are ignored.
        scope.launch { runCatching { app.library.lookUpMissingMetadata() } }
        return song
    }

    /** Pick a tab file and attach it to the open song. */
    fun addTab() {
        val c = controller ?: return
        val dialog = FileDialog(window, "Add a tab", FileDialog.LOAD).apply {
            filenameFilter = FilenameFilter { _, name ->
                name.substringAfterLast('.').lowercase() in TABS
            }
        }
        dialog.isVisible = true
        // Only the first picked file is attached; a cancel attaches nothing.
        dialog.files.firstOrNull()?.let { c.attachTab(it, "file") }
    }

    /** Imports a `.riffalong` song file and opens it. */
    fun importSongFile(file: File) {
        // Set before the coroutine starts so progress shows at once; the finally block clears it
        // whether the import succeeds or fails.
        importing = 0.0
        scope.launch {
            try {
                val song = withContext(Dispatchers.IO) {
                    importSong(file, this@DesktopState)
                }
                Analytics.capture(
                    AnalyticsEvent.SongAdded,
                    mapOf("source" to "song_file", "plan" to ProStore.plan),
                )
                open(song.id)
            } catch (e: Exception) {
                alert = "Couldn't open ${file.name}: ${e.message ?: "the file couldn't be read"}"
            } finally {
                importing = null
            }
        }
    }

    /**
     * Save a song as a song file: ask where, force the extension so a typed bare name
     * can't lose it, then export in the background.
     */
    fun saveSongFile(song: Song) {
        val dialog = FileDialog(
            window, "Save song file", FileDialog.SAVE,
        ).apply { file = "${song.title.replace(Regex("[/\\\\:]"), "-")}.riffalong" }
        dialog.isVisible = true
        // Null when the dialogue is cancelled; nothing is exported.
        val picked = dialog.file ?: return
        // A bare name gets the extension added, e.g. "Demo" → "Demo.riffalong".
        val name = if (picked.endsWith(".riffalong")) picked else "$picked.riffalong"
        exportSongFile(song, File(dialog.directory, name))
    }

    /** Writes [song] to [destination] as a song file. */
    fun exportSongFile(song: Song, destination: File) {
        exporting = 0.0
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    exportSongFile(song, this@DesktopState, destination)
                }
                // The message goes to whichever song is open when the export finishes; with none
                // open, nothing is shown.
                controller?.show("Saved ${destination.name}.")
            } catch (e: Exception) {
                alert = "Couldn't save the song file: ${e.message ?: "it couldn't be written"}"
            } finally {
                exporting = null
            }
        }
    }

    /**
     * Returns true when the key was consumed. Named keys like "Escape" and "F11" are matched as
     * given; letters are matched lowercased.
     */
    fun command(key: String, mod: Boolean, shift: Boolean, alt: Boolean): Boolean {
        val k = key.lowercase()
        val c = controller
        // The open sync editor gets the first go at keys.
        if (c != null && c.showingSyncEditor && sync?.c === c && sync?.keys(key, mod, shift) == true) return true
        // Shift or ⌘ with space plays from the start.
        if (key == " " && (shift || mod)) { playFromStart(); return true }
        // Every ⌘ combination ends inside this when, so ⌘ never reaches the plain-key bindings
        // below; unlisted ones go to playingWithMod only in Play mode with a song open.
        if (mod) when (k) {
            "k" -> { focusSearch++; return true }
            "o" -> { addAudioFile(); return true }
            "n" -> { addSong(); return true }
            "b" -> { showLibrary = !showLibrary; return true }
            "i" -> { panel = if (panel == null) SidePanel.Practice else null; return true }
            "/" -> { showShortcuts = !showShortcuts; return true }
            "+", "=", ">" -> { zoom(1); return true }
            "-", "<" -> { zoom(-1); return true }
            "0" -> { resetZoom(); return true }
            else -> return mode == Mode.Play && c != null && playingWithMod(c, key, shift)
        }
        // These work without a song open.
        if (key == "?") { showShortcuts = !showShortcuts; return true }
        if (key == "F11") { toggleStand(); return true }
        // Every binding below needs an open song.
        if (c == null) return false
        if (key == " ") { playPause(); return true }
        // One press closes one thing, in this order of priority; false when there's nothing to
        // close.
        if (key == "Escape") {
            when {
                showShortcuts -> showShortcuts = false
                stand -> stand = false
                c.showingSyncEditor -> c.showingSyncEditor = false
                c.tab.syncAudioTime != null -> c.tab.cancelSync()
                c.askingGotIt -> c.askingGotIt = false
                c.trickySuggestion != null -> c.trickySuggestion = null
                mode == Mode.Fix -> switchTo(Mode.Play)
                c.player.loop.value != null -> c.clearLoop()
                panel != null -> panel = null
                else -> return false
            }
            return true
        }
        // Stand mode is left first, so fixing is never shown in stand mode.
        if (k == "e") { stand = false; switchTo(if (mode == Mode.Play) Mode.Fix else Mode.Play); return true }
        if (k == "f") { toggleStand(); return true }
        // Speed in 5% steps (a video steps through its own rates), and transpose.
        when (key) {
            "[" -> { if (c.song.isVideo) stepVideoRate(c, -1) else setRate(c, c.player.rate.value - 0.05f); return true }
            "]" -> { if (c.song.isVideo) stepVideoRate(c, 1) else setRate(c, c.player.rate.value + 0.05f); return true }
            "{" -> { c.setPitch((c.player.semitones.value - 1).coerceAtLeast(-12)); return true }
            "}" -> { c.setPitch((c.player.semitones.value + 1).coerceAtMost(12)); return true }
        }
        // The notation editor takes the remaining keys itself.
        if (mode == Mode.Fix) return false
        // These named keys are matched before the letter bindings and are skipped while fixing.
        when (key) {
            "PageDown" -> { playPause(); return true }
            "F5" -> { toggle(SidePanel.Practice); return true }
            "F6" -> { toggle(SidePanel.Sections); return true }
            "ArrowDown" -> { playPause(); return true }
            "ArrowLeft" -> { stepBeat(c, -1, alt); return true }
            "ArrowRight" -> { stepBeat(c, 1, alt); return true }
            "F9" -> { toggleLoop(c); return true }
            "PageUp", "ArrowUp" -> { c.pedal("back"); revealCursor(); return true }
            // Back to the start of the bar under the playhead.
            "Home" -> {
                // The 0.001 tolerance lets a playhead sitting exactly on a bar's start count as
                // inside that bar rather than the one before.
                c.practice.bars.lastOrNull { it.start <= c.tab.timeMap.tabTime(c.player.currentTime) + 0.001 }
                    ?.let { seek(c.tab.timeMap.audioTime(it.start).coerceAtLeast(0.0)) }
                return true
            }
        }
        when (k) {
            // Stems by number: plain toggles the stem's mute, ⌥ solos it (again un-solos).
            "1", "2", "3", "4", "5", "6" -> {
                // Keys 1–6 map to stemIds[0]–[5]; a number with no stem isn't consumed.
                val id = c.stemIds.getOrNull(k.toInt() - 1) ?: return false
                // ⌥ on the stem that's already soloed clears the solo.
                if (alt) c.player.setSoloed(if (c.player.soloed.value == id) null else id)
                else c.toggleMute(id)
                return true
            }
            "p" -> { toggle(SidePanel.Practice); return true }
            "s" -> { toggle(SidePanel.Sections); return true }
            "x" -> {
                // Collapsed controls are reopened with the mix showing.
                if (Prefs.controlsCollapsed) { Prefs.controlsCollapsed = false; c.showingMix = true }
                else c.showingMix = !c.showingMix
                return true
            }
            "w" -> { if (c.showingSyncEditor) c.showingSyncEditor = false else c.openSyncEditor(); return true }
            "c" -> { Prefs.countIn = !Prefs.countIn; return true }
            "k" -> { Prefs.metronome = !Prefs.metronome; return true }
            "t" -> { c.pedal("tricky"); return true }
            // Tap sync needs a tab.
            "y" -> { if (c.song.tabFileName != null) c.startTapSync(); return true }
            "m" -> { c.toggleMute(c.partStem); return true }
            "l" -> { toggleLoop(c); return true }
        }
        return false
    }

    /** ⌘-key bindings while playing: Home/End jump to the first/last bar, → steps a bar
     *  ahead, ← steps back like the pedal, ↑/↓ switch the shown track. Returns whether
     *  the key was handled. */
    private fun playingWithMod(c: SongController, key: String, shift: Boolean): Boolean {
        // ⌘⇧ combinations aren't handled here.
        if (shift) return false
        val played = c.practice.bars
        // Home with no bars seeks to 0; End with no bars does nothing.
        when (key) {
            "Home" -> { seek(played.firstOrNull()?.let { c.tab.timeMap.audioTime(it.start).coerceAtLeast(0.0) } ?: 0.0); return true }
            "End" -> { played.lastOrNull()?.let { seek(c.tab.timeMap.audioTime(it.start).coerceAtLeast(0.0)) }; return true }
            "ArrowLeft" -> { c.pedal("back"); revealCursor(); return true }
            "ArrowRight" -> { stepBar(1); return true }
            "ArrowUp", "ArrowDown" -> {
                // Up shows the previous track, down the next.
                val tracks = c.tab.tracks
                // i is -1 when the shown track isn't in the list: ArrowDown then picks tracks[0]
                // and ArrowUp looks up index -2, gets null and changes nothing.
                val i = tracks.indexOfFirst { it.id == c.shownTrackId }
                // At either end of the track list the key is still consumed, so it never falls
                // through to another binding.
                val next = tracks.getOrNull(i + if (key == "ArrowUp") -1 else 1) ?: return true
                c.shownTrackId = next.id
                return true
            }
        }
        return false
    }

    /** Clears the loop if one's set; otherwise loops the bar under the playhead. */
    internal fun toggleLoop(c: SongController) {
        if (c.player.loop.value != null) { c.clearLoop(); return }
        // The same start and end time select the bar under the playhead; if there's none, no loop
        // is set.
        c.barsBetween(c.player.currentTime, c.player.currentTime)?.let { c.loop(it) }
    }

    /** ← / →: one beat from the playhead's position, in the tab's own script. */
    private fun stepBeat(c: SongController, delta: Int, hear: Boolean) {
        c.tab.runScript("RiffalongEditor.stepBeat(${c.tab.timeMap.tabTime(c.player.currentTime)}, $delta, $hear)")
    }

    /** Steps through the video player's own rates. */
    private fun stepVideoRate(c: SongController, dir: Int) {
        // If the current rate isn't in the list, i is -1: a step up picks the first rate, a step
        // down does nothing.
        val i = c.video.rates.indexOf(c.video.rate)
        c.video.rates.getOrNull(i + dir)?.let { c.video.setRate(it) }
    }

    /** Snaps to 0.05 steps, then clamps to 0.25–1.5. */
    private fun setRate(c: SongController, rate: Float) {
        // Snapping removes float drift from the ±0.05 steps, e.g. 0.93 → round(18.6) = 19 → 0.95,
        // and 1.52 → 30/20 = 1.5 before the clamp.
        val snapped = (Math.round(rate * 20) / 20f).coerceIn(0.25f, 1.5f)
        c.player.setRate(snapped)
    }

    /** Seeks to the bar [delta] bars from the one under the playhead. */
    private fun stepBar(delta: Int) {
        val c = controller ?: return
        val played = c.practice.bars
        // indexOfLast gives -1 before the first bar, so a step of +1 lands on bars[0].
        val i = played.indexOfLast { it.start <= c.tab.timeMap.tabTime(c.player.currentTime) + 0.001 }
        val target = played.getOrNull(i + delta) ?: return
        seek(c.tab.timeMap.audioTime(target.start).coerceAtLeast(0.0))
    }

    /** Grows or shrinks the chords text, the stand view or the tab by 10% a step,
     *  within limits; the size is remembered. */
    fun zoom(delta: Int) {
        // 10% a step, e.g. a tab size of 1.25 becomes 1.35, within the limits for what's showing.
        val step = 0.1 * delta
        // With no song open, this also counts as not Tab, so the chord size changes.
        if (controller?.chords?.mode != SongContentMode.Tab) {
            Prefs.chordSize = (Prefs.chordSize + step).coerceIn(0.7, 2.5)
            return
        }
        if (stand) {
            standSize = (standSize + step).coerceIn(0.6, 3.0)
            desktopPrefs.edit().putString("standSize", "$standSize").apply()
            return
        }
        Prefs.tabSize = (Prefs.tabSize + step).coerceIn(0.6, 2.5)
    }

    /** ⌘0 — back to the desktop's default size (see the init block). */
    fun resetZoom() {
        // These defaults match the init block and standSize's starting value.
        if (controller?.chords?.mode != SongContentMode.Tab) { Prefs.chordSize = 1.3; return }
        if (stand) {
            standSize = 1.6
            desktopPrefs.edit().putString("standSize", "$standSize").apply()
        } else Prefs.tabSize = 1.25
    }

    /** The size that applies to what's currently showing. */
    val zoomShown: Double
        get() =
            if (controller?.chords?.mode != SongContentMode.Tab) Prefs.chordSize
            else if (stand) standSize else Prefs.tabSize

    fun drop(files: List<File>) {
        for (file in files) {
            // The extension is whatever follows the last dot, lowercased; any ".xml" file counts
            // as a tab, and a dropped tab with no song open is ignored.
            when (file.extension.lowercase()) {
                "riffalong" -> importSongFile(file)
                in TABS -> controller?.attachTab(file, "file")
                in AUDIO -> add(file)
                // Anything else is ignored.
                else -> Unit
            }
        }
    }

    /**
     * Files opened from outside the app: the window comes to the front first, and a tab
     * asks which song it belongs to.
     */
    fun openFromOutside(files: List<File>) {
        // Each tab replaces the previous one in tabNeedingSong, so with several tabs only the last
        // is asked about.
        window?.toFront()
        for (file in files) when (file.extension.lowercase()) {
            "riffalong" -> importSongFile(file)
            in TABS -> tabNeedingSong = file
            in AUDIO -> add(file)
            else -> Unit
        }
    }

    /**
     * Attach a tab to [song]: straight away when it's the open song, otherwise parked in
     * [pendingTab] while the song opens.
     */
    fun putTab(file: File, song: Song) {
        // The question is cleared before the tab is attached or parked.
        tabNeedingSong = null
        val c = controller
        if (c != null && c.song.id == song.id) c.attachTab(file, "file") else {
            // A later call replaces any tab still parked here.
            pendingTab = song.id to file
            open(song.id)
        }
    }

    fun addSong(query: String = "") {
        ScoreView.current?.releaseFocus()
        // An add sheet that's already open is kept, and the new query is ignored.
        if (addingSong == null) {
            addingSong = AddSongModel(this).also { it.query = query }
        }
    }

    fun showMusicSources() {
        ScoreView.current?.releaseFocus()
        // Unlike addSong, this replaces any add sheet that's open.
        addingSong = AddSongModel(this, startOnSources = true)
    }

    companion object {
        /**
         * Lowercase, since extensions are lowercased before they're compared.
         */
        val AUDIO = setOf(
            "mp3", "m4a", "aac", "flac", "wav", "aif", "aiff", "ogg", "opus",
            "caf", "mka", "wma",
        )
        val TABS = setOf("gp", "gp3", "gp4", "gp5", "gpx", "musicxml", "xml")
    }
}
