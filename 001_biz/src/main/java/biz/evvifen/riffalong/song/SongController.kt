package biz.evvifen.riffalong.song

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.RiffalongApp
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.audio.StemPlayer
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.catalog.Catalog
import biz.evvifen.riffalong.catalog.SuggestedTabs
import biz.evvifen.riffalong.core.SyncPoint
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongLibrary
import biz.evvifen.riffalong.practice.GuitarStyle
import biz.evvifen.riffalong.practice.PracticeTracker
import biz.evvifen.riffalong.practice.SpeedTrainer
import biz.evvifen.riffalong.practice.TrickySection
import biz.evvifen.riffalong.practice.markingTricky
import biz.evvifen.riffalong.practice.openTrickySections
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.sync.SyncPointFill
import biz.evvifen.riffalong.sync.SyncSnapper
import biz.evvifen.riffalong.sync.TabAutoSync
import biz.evvifen.riffalong.tabs.BarSelection
import biz.evvifen.riffalong.tabs.PlayedBar
import biz.evvifen.riffalong.tabs.TabController
import biz.evvifen.riffalong.tabs.TabSection
import biz.evvifen.riffalong.tutorial.Tutorial
import biz.evvifen.riffalong.youtube.YouTubeVideoController
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Label for [semitones]: "Original pitch", "+3 semitones", "-1 semitone". */
fun pitchName(semitones: Int): String =
    if (semitones == 0) "Original pitch"
    else "${if (semitones > 0) "+$semitones" else "$semitones"} " +
        "semitone" + if (abs(semitones) == 1) "" else "s"

/**
 * A song open in the player. Owns the audio, the tab and the player's whole world: transport, the
 * loop, tricky bars, speeds, sync, tuning, hand-fixing the tab and the coach. The screen just
 * renders these.
 */
class SongController(context: Context, songId: String, private val scope: CoroutineScope) {

    private val app = RiffalongApp.instance
    private val library: SongLibrary = app.library

    /**
     * Throws if the library has no song with this id.
     */
    var song by mutableStateOf(library.song(songId) ?: error("no song $songId"))
        internal set

    val player = StemPlayer(context)
    val tab = TabController(context)
    val video = YouTubeVideoController(context)
    val practice = PracticeTracker()
    val chords = ChordsAndWords(this)

    // ── Screen state ──
    var syncUndo by mutableStateOf<List<TabTimeMap>>(emptyList())
        private set
    /** Where each bit of the screen sits, so the coach can point at it. */
    val coachTargets = mutableStateMapOf<Tutorial.Step, Rect>()
    /** What the coach compares against to know when the learner has done the thing it asked. */
    private var coachBaseline: Pair<Float, Int> = 1f to 0
    var showingTabExplainer by mutableStateOf(false)
    var tabBrowser by mutableStateOf<String?>(null)  // non-null while the find-tab sheet is open
    var recommendedTab by mutableStateOf<Catalog.RecommendedTab?>(null)
    var changingTab by mutableStateOf(false)
    var scrubbing by mutableStateOf<Double?>(null)
    var showingMix by mutableStateOf(false)

    /** The user chose the original mix over the separated parts. Per song, never saved. */
    var preferOriginal by mutableStateOf(false)
        private set
    var landscapeUnfolded by mutableStateOf(false)
    var fullScreen by mutableStateOf(false)
    var autoSyncing by mutableStateOf(false)
        private set
    private var fillingSyncPoints = false
    private var refillPending = false

    var showingSyncEditor by mutableStateOf(false)
    /** The point the editor has just created, waiting to be nudged into the music. */
    var adjusting by mutableStateOf<SyncAdjustment?>(null)
        private set
    var note by mutableStateOf<String?>(null)
        private set
    private var noteJob: Job? = null

    var showingPractice by mutableStateOf(false)
    var showingNavigator by mutableStateOf(false)
    var tabSections by mutableStateOf<List<TabSection>>(emptyList())
        private set
    /** Bars the practice tracker suggests marking as tricky. */
    var trickySuggestion by mutableStateOf<IntRange?>(null)
    /** Whether to ask if the song is learned now. */
    var askingGotIt by mutableStateOf(false)
    var showingSpeeds by mutableStateOf(false)
    // -- Fixing the tab by hand --
    /** The tab before each fix, newest last, for undoing them one at a time. */
    var noteUndo by mutableStateOf<List<ByteArray>>(emptyList())
        private set
    private val unusedBars: List<PlayedBar> = emptyList()
    private var unusedSelection: BarSelection? = null
    var confirmingRevert by mutableStateOf(false)

    var showingTrainer by mutableStateOf(false)
    var showingTuner by mutableStateOf(false)
    var explainingVideo by mutableStateOf(false)
    var keyboardConnected by mutableStateOf(false)
    var importingTab by mutableStateOf(false)

    // -- Listen, then play --
    private var loopPass = 0
    private var partMutedBeforeLoop: Boolean? = null

    // -- Which part the tab follows --
    var shownTrackId: Int
        get() = tab.shownTracks.firstOrNull() ?: song.visibleTracks?.firstOrNull() ?: -1
        set(id) { update { it.copy(visibleTracks = listOf(id)) }; tab.showTracks(listOf(id)) }

    // -- The guided tour --
    /** The one step it's asking for right now, or null off the tutorial song. */
    val coachStep: Tutorial.Step?
        get() {
            // The coach runs only on the tutorial song.
            if (song.id != Tutorial.swingLow(library.songs.value)?.id) return null
            return Tutorial.Step.of(Prefs.tutorialStep)
        }

    // -- Pro --

    /** Speeds, pitch and the trainer. The bundled tutorial song always has them. */
    val proTools: Boolean get() = ProStore.isPro.value || Tutorial.isBundled(song.id)
    val trainerActive: Boolean get() = Prefs.trainerOn && proTools

    // -- The player's own part --
    val trainer: SpeedTrainer get() = SpeedTrainer(Prefs.trainerStart, Prefs.trainerEnd,
        Prefs.trainerStep, Prefs.trainerEvery)
    val instrument get() = Prefs.getInstrumentValue()
    val partStem: String get() = instrument.stem(player.stems.value.toSet())
    val hasGuitarStem: Boolean get() = "guitar" in player.stems.value
    /** Whether the unsplit original is what's loaded. */
    val playingOriginal: Boolean get() = player.stems.value == listOf("original")

    val hasAudio: Boolean get() = player.duration.value > 0

    // -- Maths --
    val stemIds: List<String>
        get() {
            val ids = player.stems.value.toSet()
            // A fixed display order, keeping only the stems present.
            return listOf("vocals", "guitar", "piano", "other", "bass", "drums").filter { it in ids }
        }

    fun label(id: String): String {
        // Without a guitar stem, "other" is all that's left of the mix: name what's actually in it
        if (id == "other") return if (hasGuitarStem) "Other" else "Guitar & keys"
        if (id == "original") return "Original"
        return id.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    private val shownTrack get() = tab.tracks.firstOrNull { it.id == (tab.shownTracks.firstOrNull()
        ?: song.visibleTracks?.firstOrNull() ?: -1) }

    /** The pitch shift that undoes the shown track's uniform tuning shift, if it has one. */
    val suggestedPitch: Int?
        get() = shownTrack?.uniformTuningShift?.let { -it }

    val tunerStrings: Pair<List<Int>, String>
        get() {
            val tuning = shownTrack?.tuning?.ifEmpty { null } ?: listOf(64, 59, 55, 50, 45, 40)
            // The pitch shift is added to every string, so with semitones at -1 each string reads
            // one lower.
            val capoed = tuning.reversed().map { it + player.semitones.value }
            return capoed to TabController.TrackInfo.tuningName(capoed)
        }

    val selectionIsTricky: Boolean get() {
        val bars = tab.selection?.bars ?: return false
        // Counts as tricky only when both ends of the selection lie inside the same open section.
        return song.openTrickySections.any { bars.first in it.bars && bars.last in it.bars }
    }

    /** Consecutive bars that are tricky, as time ranges. */
    val trickyRanges: List<ClosedFloatingPointRange<Double>>
        get() {
            val sections = song.openTrickySections
            if (sections.isEmpty()) return emptyList()
            val result = mutableListOf<ClosedFloatingPointRange<Double>>()
            var start: Double? = null
            var end = 0.0
            // Walks the bars in order, merging runs of tricky bars into one time range each. A
            // non-tricky bar closes the current run.
            for (bar in practice.bars) {
                if (sections.any { bar.bar in it.bars }) {
                    if (start == null) start = bar.start
                    end = bar.end
                } else {
                    start?.let { result.add(tab.timeMap.audioTime(it)..tab.timeMap.audioTime(end)) }
                    start = null
                }
            }
            // Closes a run that reaches the last bar.
            start?.let { result.add(tab.timeMap.audioTime(it)..tab.timeMap.audioTime(end)) }
            return result
        }

    /** The sections as places you can jump to. */
    val sectionSpans: List<SectionSpan>
        get() = SectionSpan.spans(practice.bars, tabSections, tab.timeMap)

    val songDuration: Double? get() =
        runCatching { WavFile.open(library.decodedFile(song)).duration }.getOrNull()

    /**
     * The song is replaced only when the library returns an updated copy. Returns null when the
     * song is gone.
     */
    private fun update(change: (Song) -> Song): Song? =
        library.update(song.id, change)?.also { song = it }

    // MARK: Lifecycle

    fun setUp() {
        Analytics.capture(AnalyticsEvent.SongOpened, mapOf(
            "tutorial" to Tutorial.isBundled(song.id),
            "has_tab" to (song.tabFileName != null),
            "ready" to song.stemsReady,
        ))
        update { it.copy(lastPlayedAt = Instant.now()) }
        tab.timeMap = song.timeMap

        player.onTime = { t ->
            tab.setTime(t)
            practice.update(t, tab.timeMap.tabTime(t), player.rate.value,
                player.loop.value != null, player.duration.value)
        }
        player.onCountInBeat = { beat, _ -> tab.pulse(beat == 0) }
        player.onLoopRestart = {
            practice.loopRestarted(player.rate.value)
            loopPassed()
        }
        // Returning null means no count-in.
        player.countIn = countIn@{ from ->
            if (!Prefs.countIn) return@countIn null
            practice.countIn(from, tab.timeMap)?.let { StemPlayer.CountIn(it.first, it.second) }
        }
        practice.onSuggestTricky = { bars -> trickySuggestion = bars }
        practice.onPlayedThrough = {
            val latest = library.song(song.id)
            // Asks only once per song: never after it is learned, and the asked time is saved
            // before the prompt is raised.
            if (latest != null && latest.learnedAt == null && latest.gotItAskedAt == null) {
                update { it.copy(gotItAskedAt = Instant.now()) }
                askingGotIt = true
            }
        }
        tab.onSeekRequest = { t ->
            // With no audio loaded, the video is what plays
            if (player.stems.value.isNotEmpty()) player.seek(t) else video.seek(t)
        }
        video.onTime = { tab.setTime(it) }
        video.onPlayingChanged = { tab.setPlaying(it) }

        tab.onSyncTap = { audio, tabTime, bar -> addSyncPoint(audio, tabTime, bar) }
        tab.onPedal = { pedal(it) }

        tab.onEdited = { data ->
            val saved = library.song(song.id)?.let { runCatching { library.saveEditedTab(data, it) }.getOrNull() }
            if (saved == null) show("Couldn't save the change.")
            else song = saved
        }

        if (song.isVideo && song.youtubeID != null) {
            video.load(song.youtubeID!!)
        } else {
            loadAudio()
            if (!song.stemsReady) app.preparer.prepare(song)
        }
        loadTab()

        scope.launch { chords.opened() }

        scope.launch {
            val fallback = SuggestedTabs.take(song)
            // The fallback is taken before the catalog lookup. The recommendation is set only if
            // nothing else filled it meanwhile.
            if (recommendedTab == null) recommendedTab = Catalog.recommendedTab(song) ?: fallback
        }
    }

    fun tearDown() {
        savePractice()
        player.release()
        video.release()
        tab.release()
    }

    /** Picks up the separated parts once the preparer has made them. */
    fun songsChanged(songs: List<Song>) {
        val updated = songs.firstOrNull { it.id == song.id } ?: return
        // Both checks compare against the old song, so they must run before it is replaced below.
        val becameReady = !song.stemsReady && updated.stemsReady
        // A video song that now has its own audio copy switches over to it
        val gotOwnCopy = song.isVideo && !updated.isVideo
        song = updated
        if (gotOwnCopy) {
            video.stop()
            tab.timeMap = updated.timeMap
            loadAudio()
        }
        if (becameReady) {
            // Moves to the separated parts unless the user chose the original for this song.
            if (!preferOriginal) switchAudio(original = false)
            autoSyncIfNeeded()
        }
    }

    fun decodedReady() {
        if (!hasAudio && !song.isVideo) loadAudio()
    }

    fun loadAudio() {
        val stems = library.stemFiles(song)
        val decoded = library.decodedFile(song)
        runCatching {
            // Separated parts are used only when ready, wanted and present; otherwise the decoded
            // original is used if it exists. A failed load is ignored, and the player keeps
            // whatever it had.
            if (song.stemsReady && !preferOriginal && stems.isNotEmpty()) player.load(stems)
            else if (decoded.exists()) player.load(mapOf("original" to decoded))
        }
    }

    /** Switching parts keeps where you are and what's looping. */
    fun switchAudio(original: Boolean) {
        preferOriginal = original
        // Position, playing state and loop are read before the reload so they can be put back
        // afterwards.
        val time = player.currentTime
        val playing = player.isPlaying.value
        val loop = player.loop.value
        loadAudio()
        loop?.let { player.setLoop(it) }
        player.seek(time)
        if (playing) player.play(false)
    }

    // MARK: Tab

    fun loadTab() {
        val file = library.tabFile(song) ?: return
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return
        tab.loadTab(bytes)
        song.visibleTracks?.let { tab.showTracks(it) }
    }

    fun attachTab(file: File, source: String, page: String? = null) {
        val current = library.song(song.id) ?: return
        val updated = runCatching { library.useNewTab(file, current, page) }.getOrNull() ?: return
        Analytics.capture(AnalyticsEvent.TabAttached, mapOf(
            "source" to source, "replaced" to (current.tabFileName != null)))
        song = updated
        tabSections = emptyList()
        // Practice bars belong to the old tab, so they are cleared before the new one loads.
        practice.load(emptyList(), emptySet())
        // A returning song brings its marks straight back
        app.backup.restore(song.id)
        // The restore writes to the library, so the song is read back to pick up the restored
        // marks.
        library.song(song.id)?.let { song = it }
        tab.timeMap = song.timeMap
        loadTab()
        chords.tabAttached()
    }

    fun findTabOnline() {
        // The explainer comes first until it has been shown twice.
        if (Prefs.tabExplainersShown < 2) showingTabExplainer = true else tabBrowser = ""
    }

    // MARK: Sync

    /** Pauses and starts tapping the tab in time with the music. */
    fun startTapSync() {
        if (song.isVideo) { video.pause(); tab.beginSync(video.currentTime) }
        else { player.pause(); tab.beginSync(player.currentTime) }
    }

    fun undoSync() {
        // Applied as not undoable so that undoing doesn't push a new entry onto the same stack.
        val previous = syncUndo.lastOrNull() ?: return
        syncUndo = syncUndo.dropLast(1)
        apply(previous, undoable = false)
        adjusting = null
        show("Sync change undone.")
    }

    fun openSyncEditor() {
        if (song.isVideo) {
            show("Lining up on the waveform works on your own copy of the song.")
            return
        }
        if (!song.stemsReady) {
            show("The waveform is ready once the song is.")
            return
        }
        tab.cancelSync()
        showingSyncEditor = true
        Analytics.capture(AnalyticsEvent.SyncEditorOpened)
    }

    private fun addSyncPoint(pauseTime: Double, tabTime: Double, bar: Int?) {
        scope.launch {
            // The snapper gets null while the separated parts are not ready.
            val stems = if (song.stemsReady) library.stemFiles(song) else null
            val snap = SyncSnapper.snap(pauseTime, player.rate.value, stems)
            val before = tab.timeMap
            val point = SyncPoint(snap.time, tabTime, bar = bar)
            apply(before.adding(point))
            // The map from before the point is kept so that nudges and undo can rebuild without
            // it.
            adjusting = SyncAdjustment(point, snap.onsets, before)
            preview(point.audioTime)
        }
    }

    /** Moves the point to the next onset in that direction, or by 50 ms when there is none. */
    fun nudgeSync(direction: Int) {
        val adj = adjusting ?: return
        val current = adj.point.audioTime
        // The 30 ms margin skips the onset the point already sits on. Without it, the point would
        // snap back to the same place.
        val snapped = if (direction < 0) adj.onsets.lastOrNull { it < current - 0.03 }
        else adj.onsets.firstOrNull { it > current + 0.03 }
        // With no onset that way, the point steps 50 ms; for example, 12.40 s with direction -1
        // gives 12.35 s. It never goes below zero.
        val next = (snapped ?: (current + 0.05 * direction)).coerceAtLeast(0.0)
        val point = adj.point.copy(audioTime = next)
        // Each nudge rebuilds from the map as it was before the point was placed, so repeated
        // nudges replace the one point instead of piling up extra points.
        apply(adj.mapBefore.adding(point), undoable = false)
        adjusting = adj.copy(point = point)
        preview(point.audioTime)
    }

    fun undoAdjust() {
        adjusting?.let {
            apply(it.mapBefore, undoable = false)
            // Drops the undo entry pushed when the point was first applied, so the undo stack
            // doesn't keep a map that contains the discarded point.
            syncUndo = syncUndo.dropLast(1)
        }
        adjusting = null
    }

    fun doneAdjusting() {
        adjusting = null
        fillSyncPoints(announce = true)
    }

    private fun preview(audioTime: Double) {
        // Starts 1.5 s of wall-clock time before the point at the current rate; at rate 0.5 that
        // is 0.75 s of audio. It is clamped at the start of the song.
        val start = (audioTime - 1.5 * player.rate.value).coerceAtLeast(0.0)
        if (song.isVideo) video.seek(start) else { player.seek(start); player.play() }
    }

    /** Applies a sync change to the tab and saves it to the song. */
    fun apply(map: TabTimeMap, undoable: Boolean = true) {
        // An undo entry is pushed only when the map actually changes. The stack keeps the 30 most
        // recent, dropping the oldest.
        if (undoable && map != tab.timeMap) syncUndo = (syncUndo + tab.timeMap).takeLast(30)
        tab.timeMap = map
        tab.setTime(if (song.isVideo) video.currentTime else player.currentTime)
        // Offset and points are stored together with the map. The source stays Automatic only
        // while there are no hand-placed points and it was already Automatic; any other change
        // marks it Manual. An empty point list is stored as null.
        update {
            it.copy(
                tabOffset = map.offset,
                offsetSource = if (map.manualPoints.isEmpty() && it.offsetSource == Song.OffsetSource.Automatic)
                    it.offsetSource else Song.OffsetSource.Manual,
                syncPoints = map.points.ifEmpty { null })
        }
        updateMetronome()
        player.countInChanged()
    }

    /** Fills in automatic sync points from the audio across the rest of the song. */
    fun fillSyncPoints(announce: Boolean) {
        if (!song.stemsReady || song.tabFileName == null) return
        // Only one fill runs at a time. A call that arrives during a run sets a flag, and exactly
        // one more run follows, however many calls came in.
        if (fillingSyncPoints) { refillPending = true; return }
        fillingSyncPoints = true
        scope.launch {
            try {
                val map = tab.timeMap
                val tabBeats = tab.beatTimes()
                val notes = tab.noteOnsets(100000.0)
                val filled = SyncPointFill.points(map, tabBeats, notes, library.stemFiles(song))
                // The result is thrown away if the map changed while the fill ran, so a stale fill
                // never overwrites a newer edit.
                if (filled != null && tab.timeMap == map) {
                    apply(map.withAutomatic(filled), undoable = false)
                    if (announce && filled.isNotEmpty()) show("Synced through the rest of the song")
                }
            } finally {
                fillingSyncPoints = false
                // The follow-up run starts only after the flag is cleared, so it goes ahead rather
                // than queueing behind itself.
                if (refillPending) { refillPending = false; fillSyncPoints(announce = false) }
            }
        }
    }

    // MARK: Auto-sync

    /** A song with nothing set aligns itself from the audio, once. A song the user has touched is
     *  never moved under them. */
    fun autoSyncIfNeeded() {
        if (!song.stemsReady || song.tabFileName == null) return
        // Any earlier sync, whether a source, a non-zero offset or stored points, means the user
        // or an earlier run already set it, so auto-sync stays off.
        if (song.offsetSource != null || song.tabOffset != 0.0) return
        if (!song.syncPoints.isNullOrEmpty()) return
        if (tab.tracks.isEmpty()) return  // the read may still be running
        runAutoSync(replacingPoints = false)
    }

    fun runAutoSync(replacingPoints: Boolean) {
        if (autoSyncing) return
        autoSyncing = true
        scope.launch {
            try {
                val onsets = tab.noteOnsets(60.0)
                if (onsets.isEmpty()) return@launch
                val stems = library.stemFiles(song)
                val result = TabAutoSync.align(onsets, stems)
                // Below 0.3 confidence the alignment is not used. The song is marked NotFound, so
                // later auto-sync checks skip it.
                if (result == null || result.confidence < 0.3) {
                    update { it.copy(offsetSource = Song.OffsetSource.NotFound) }
                    show("Couldn't sync automatically. Use Sync to line it up.")
                } else {
                    // A replacing run discards every existing point. Otherwise the points are kept
                    // and only the offset changes.
                    tab.timeMap = TabTimeMap(
                        if (replacingPoints) emptyList() else tab.timeMap.points,
                        result.offset)
                    tab.setTime(player.currentTime)
                    update {
                        it.copy(
                            tabOffset = result.offset, offsetSource = Song.OffsetSource.Automatic,
                            syncPoints = if (replacingPoints) null else it.syncPoints)
                    }
                    show("Tab synced to the recording")
                    fillSyncPoints(announce = false)
                }
            } finally {
                autoSyncing = false
            }
        }
    }

    fun show(text: String) {
        note = text
        noteJob?.cancel()
        noteJob = scope.launch {
            delay(4000)
            // Clears only if no newer note has replaced this one.
            if (note == text) note = null
        }
    }

    // MARK: Fixing the tab by hand

    fun startFixingNotes() {
        player.pause()
        tab.select(null)
        noteUndo = emptyList()
        tab.editNotes(true)
    }

    fun fixNote(op: String, value: Int = 0) {
        val file = library.tabFile(song) ?: return
        // The tab is read before the edit so that the pre-fix bytes are what undo restores. They
        // are pushed only if the edit succeeded.
        val before = runCatching { file.readBytes() }.getOrNull() ?: return
        scope.launch {
            val done = tab.editNote(op, value)
            if (done) {
                noteUndo = noteUndo + before
                // Hear what the fix now says
                if (op != "delete") tab.pickedNote?.let { player.pluck(it.pitch) }
            }
        }
    }

    /** Restores the tab from before the last fix. */
    fun undoNoteFix() {
        val previous = noteUndo.lastOrNull() ?: return
        // The entry is popped before the save is attempted.
        noteUndo = noteUndo.dropLast(1)
        val saved = runCatching { library.saveEditedTab(previous, song) }.getOrNull() ?: return
        song = saved
        reloadTabKeepingTracks(previous)
    }

    fun doneFixing() {
        tab.editNotes(false)
        if (noteUndo.isNotEmpty()) show("Saved. Undo all fixes is in the More menu.")
    }

    fun revertTab() {
        tab.editNotes(false)
        val reverted = runCatching { library.revertTab(song) }.getOrNull() ?: return
        val file = library.tabFile(reverted) ?: return
        val original = runCatching { file.readBytes() }.getOrNull() ?: return
        song = reverted
        noteUndo = emptyList()
        reloadTabKeepingTracks(original)
        show("The tab is back to how it was.")
    }

    private fun reloadTabKeepingTracks(data: ByteArray) {
        val tracks = tab.shownTracks
        tab.loadTab(data)
        // With no tracks chosen before, the tab's own default stays.
        if (tracks.isNotEmpty()) tab.showTracks(tracks)
    }

    /** Plays the recording from just before a tab time, then stops again. */
    fun hearRecording(tabTime: Double) {
        val audio = tab.timeMap.audioTime(tabTime)
        player.seek((audio - 1.0).coerceAtLeast(0.0))
        player.play()
        val started = player.currentTime
        scope.launch {
            // The wait is scaled to the rate so that 2.5 s of audio is heard; at rate 0.5 the wait
            // is 5000 ms.
            delay((2500 / player.rate.value).toLong())
            // Pauses only if playback is still running and has moved about 2.5 s of audio since
            // starting. If the user seeked or stopped meanwhile, playback is left alone.
            if (player.isPlaying.value && abs(player.currentTime - started - 2.5) < 1.5) player.pause()
        }
    }

    // MARK: Pedals

    /** Runs a pedal action; true if it was handled. */
    fun pedal(action: String): Boolean {
        // Pedals do nothing without audio, in the sync editor or while fixing notes.
        if (!hasAudio || showingSyncEditor || tab.isEditingNotes) return false
        when (action) {
            "playPause" -> { if (player.isPlaying.value) player.pause() else player.play(); return true }
            "tricky" -> {
                // The target is the selection first, then the loop's bars, then the bar under the
                // cursor.
                val bars = tab.selection?.bars
                    ?: player.loop.value?.let { barsBetween(it.start, it.endInclusive) }
                    ?: barsBetween(player.currentTime, player.currentTime)
                bars?.let { markTricky(it) }
                return true
            }
            "back" -> {
                player.loop.value?.let { player.seek(it.start); return true }
                val t = tab.timeMap.tabTime(player.currentTime)
                val bars = practice.bars
                val i = bars.indexOfLast { it.start <= t }
                // Before the first bar, back goes to the start of the song.
                if (i < 0) { player.seek(0.0); return true }
                val into = t - bars[i].start
                // Early in a bar goes back to the one before it
                val target = if (into < 0.25 * (bars[i].end - bars[i].start) && i > 0) bars[i - 1] else bars[i]
                player.seek(tab.timeMap.audioTime(target.start).coerceAtLeast(0.0))
                return true
            }
        }
        return false
    }

    fun barsBetween(from: Double, to: Double): IntRange? {
        val a = tab.timeMap.tabTime(from)
        val b = tab.timeMap.tabTime(to)
        // The 50 ms margins keep bars that only touch the range from counting. maxOf keeps a
        // zero-width range useful: with from == to == 10.0, the one bar spanning 10.0 is still
        // found (end > 10.05, start < 10.01).
        val bars = practice.bars.filter { it.end > a + 0.05 && it.start < maxOf(b, a + 0.06) - 0.05 }
            .map { it.bar }
        // Returns the lowest to the highest bar found, or null when no bar overlaps.
        return (bars.minOrNull() ?: return null)..(bars.maxOrNull() ?: return null)
    }

    // MARK: The coach

    fun skipTour(step: Tutorial.Step) {
        Analytics.capture(AnalyticsEvent.TutorialEnded,
            mapOf("completed" to false, "at_step" to step.name.replaceFirstChar { it.lowercase() }))
        // Set well past the last step's index so no step is current any more.
        Prefs.tutorialStep = Tutorial.FINISHED
    }

    fun finishTour() {
        Analytics.capture(AnalyticsEvent.TutorialEnded, mapOf("completed" to true))
        Prefs.tutorialStep = Tutorial.FINISHED
        show("You're set. Add your own song with + in the library.")
    }

    fun coachText(step: Tutorial.Step): String =
        // Each step says what you're looking at, then the thing to do about it
        when (step) {
            Tutorial.Step.Play -> "Press play. The tab follows the band, and the cursor shows where they are."
            Tutorial.Step.MuteGuitar -> "This takes ${instrument.part} out of the mix. Tap it, and that part is yours to play."
            Tutorial.Step.Select -> "Double-tap a bar, then drag to take in a few more. Those bars loop until you tap \u2715."
            Tutorial.Step.SlowDown -> "Too fast? Pick a slower speed here. Touch and hold it for the speed trainer, which speeds up as you loop."
            Tutorial.Step.Tricky -> if (selectionIsTricky)
                "These bars are already marked tricky. Once you can play them, tap Got it. Tricky bars are kept under the target at the top."
                else "Mark bars that need work. They're kept under the target at the top, with how much of the song you've learned."
            Tutorial.Step.Tracks -> "Jump to a section of the song here, or switch the part the tab shows."
            Tutorial.Step.Sync -> "On your own songs, if the tab drifts from the band, line it up from this menu: tap the note you hear, or use the waveform."
        }

    /** The steps that can be done here and now show where to find what they ask about. */
    fun showMe(step: Tutorial.Step): (() -> Unit)? = when (step) {
        Tutorial.Step.Play, Tutorial.Step.MuteGuitar, Tutorial.Step.Tricky -> null
        Tutorial.Step.Select -> { { barsBetween(player.currentTime, player.currentTime + 2)?.let(::loop) } }
        Tutorial.Step.SlowDown -> { { if (proTools) showingSpeeds = true else ProStore.paywall.value = ProReason.Speed } }
        Tutorial.Step.Tracks -> { { showingNavigator = true } }
        Tutorial.Step.Sync -> { { openSyncEditor() } }
    }

    /** Records what the current step compares against. */
    fun coachStepChanged() {
        coachBaseline = player.rate.value to song.openTrickySections.size
    }

    fun advanceCoach() {
        val step = coachStep ?: return
        val done = when (step) {
            Tutorial.Step.Play -> player.isPlaying.value
            Tutorial.Step.MuteGuitar -> partStem in player.muted.value
            Tutorial.Step.Select -> tab.selection != null
            // Done only when the rate drops below both the rate when the step began and normal
            // speed.
            Tutorial.Step.SlowDown -> player.rate.value < minOf(coachBaseline.first, 1f)
            // Any change in the number of open tricky sections counts, whether up or down.
            Tutorial.Step.Tricky -> song.openTrickySections.size != coachBaseline.second
            Tutorial.Step.Tracks, Tutorial.Step.Sync -> false
        }
        if (done) finishCoachStep(step)
    }

    /** Moves on from a step another button ended, as well as one the coach saw done itself. */
    fun finishCoachStep(step: Tutorial.Step) {
        // A finish for a step other than the current one is ignored.
        if (coachStep != step) return
        Analytics.capture(AnalyticsEvent.TutorialStepDone, mapOf("step" to step.name.replaceFirstChar { it.lowercase() }))
        // Stores the index of the step after this one.
        Prefs.tutorialStep = step.ordinal + 1
        coachStepChanged()
    }

    // MARK: Practice

    fun loadPractice() {
        // The check is repeated after the bar times come back, so two overlapping calls load the
        // tracker only once.
        if (practice.bars.isNotEmpty() || tab.tracks.isEmpty()) return
        scope.launch {
            val bars = tab.barTimes()
            if (bars.isEmpty() || practice.bars.isNotEmpty()) return@launch
            practice.load(bars, song.playedBars ?: emptySet())
            practice.beats = tab.beatTimes()
            updateMetronome()
            player.countInChanged()
            // With only hand-placed points, fill in the rest of the song automatically
            val points = song.syncPoints.orEmpty()
            // Fills in automatic points only when every stored point was placed by hand.
            if (song.stemsReady && points.isNotEmpty() && points.none { it.isAutomatic })
                fillSyncPoints(announce = false)
            tabSections = tab.sections()
            // Stores the tab's bar count on the song when it differs.
            if (tab.barCount > 0 && song.barCount != tab.barCount)
                update { it.copy(barCount = tab.barCount) }
            showTricky()
        }
    }

    fun updateMetronome() {
        if (!Prefs.metronome || practice.beats.isEmpty()) { player.metronomeBeats = emptyList(); return }
        val barStarts = practice.bars.map { it.start }
        var b = 0
        val beats = practice.beats.mapNotNull { beat ->
            while (b < barStarts.size && barStarts[b] < beat - 0.01) b++
            val downbeat = b < barStarts.size && abs(barStarts[b] - beat) < 0.01
            val audio = tab.timeMap.audioTime(beat)
            // Beats that map to before the audio starts are dropped.
            if (audio >= 0) StemPlayer.Beat(audio, downbeat) else null
        }
        player.metronomeBeats = beats
    }

    /** Marks the open tricky sections in the tracker and on the tab. */
    fun showTricky() {
        practice.openSections = song.openTrickySections
        tab.showTricky(song.openTrickySections.map { it.bars })
    }

    /** Practice results accumulate in the tracker and are written to the song here. */
    fun savePractice() {
        val result = practice.takeChanges()
        if (result.isEmpty) return
        update { s ->
            val sections = s.trickySections?.map { section ->
                val change = result.sectionLoops[section.id] ?: return@map section
                // Loop counts from the tracker are added to the section's total. The best rate
                // keeps the higher of the stored and new values, and a missing stored rate counts
                // as 0.
                section.copy(
                    loops = section.loops + change.first,
                    bestRate = maxOf(section.bestRate ?: 0f, change.second.toFloat()))
            }
            s.copy(trickySections = sections,
                playedBars = (s.playedBars ?: emptySet()) + result.playedBars)
        }
    }

    fun updateSection(id: String, change: (TrickySection) -> TrickySection) {
        update { s -> s.copy(trickySections = s.trickySections?.map { if (it.id == id) change(it) else it }) }
        showTricky()
        advanceCoach()
    }

    fun deleteSection(id: String) {
        update { s -> s.copy(trickySections = s.trickySections?.filterNot { it.id == id }) }
        showTricky()
    }

    fun markTricky(bars: IntRange) {
        // Named after the last tab section starting at or before the first marked bar.
        val name = tabSections.lastOrNull { it.bar <= bars.first }?.name
        update { it.markingTricky(bars, name) }
        // Reports the bar count; for example, bars 5..8 count as 4.
        Analytics.capture(AnalyticsEvent.TrickyMarked, mapOf("bars" to (bars.last - bars.first + 1)))
        show("Marked as tricky. Find it under Practice.")
        showTricky()
        advanceCoach()
    }

    fun gotItSong() {
        Analytics.capture(AnalyticsEvent.SongLearned)
        update { s ->
            s.copy(
                trickySections = s.trickySections?.map { if (it.isOpen) it.copy(resolvedAt = Instant.now()) else it },
                learnedAt = Instant.now(),
            )
        }
        show("Nice. ${song.title} is learned.")
        showTricky()
    }

    // MARK: Loop and transport

    /** Start a loop over the bars and cue the music to it. */
    fun loop(bars: IntRange) {
        tab.select(bars)
        selectionChanged()
        if (!hasAudio) return
        val range = audioRange(bars) ?: return
        player.setLoop(range)
        // Passing null marks this as a new loop, so the trainer restarts at its start speed.
        loopChanged(null)
        player.seek(range.start)
        player.play()
    }

    fun clearLoop() {
        tab.select(null)
        val before = player.loop.value
        player.clearLoop()
        if (before != null) loopChanged(before)
    }

    /** The selection moved: make the loop match it. */
    fun selectionChanged() {
        if (hasAudio) {
            val before = player.loop.value
            val selection = tab.selection?.bars
            val time = selection?.let { audioRange(it) }
            if (time != null) player.setLoop(time) else player.clearLoop()
            // Loop bookkeeping runs only when the loop actually changed.
            if (before != player.loop.value) loopChanged(before)
        }
        advanceCoach()
    }

    /** The audio range of the bars, starting at the occurrence of the first bar nearest the
     *  cursor, so a bar that repeats loops where you are. */
    private fun audioRange(bars: IntRange): ClosedFloatingPointRange<Double>? {
        val played = practice.bars
        val tabTime = tab.timeMap.tabTime(player.currentTime)
        // Of every repeat of the first bar, takes the one whose start is closest to the cursor in
        // tab time.
        val start = played.indices.filter { played[it].bar == bars.first }
            .minByOrNull { abs(played[it].start - tabTime) } ?: return null
        // The last bar is searched only from that occurrence onwards. If it is not found later,
        // the loop covers just the first bar.
        val lastIndex = (start until played.size).firstOrNull { played[it].bar == bars.last } ?: start
        val first = tab.timeMap.audioTime(played[start].start)
        val last = tab.timeMap.audioTime(played[lastIndex].end)
        // Ranges of 0.2 s or less are rejected as too short to loop.
        return if (last > first + 0.2) first..last else null
    }

    // MARK: The trainer

    private fun loopChanged(before: ClosedFloatingPointRange<Double>?) {
        val loop = player.loop.value
        loopPass = 0
        // The trainer starts cold on a newly set loop, and leaves your speed alone otherwise
        if (trainerActive && loop != null && before == null) player.setRate(Prefs.trainerStart.toFloat())
        if (loop != null && Prefs.listenThenPlay) {
            // Records the part's mute state once, when listen-then-play first touches it, so
            // clearing the loop or turning the mode off can restore it.
            if (partMutedBeforeLoop == null) partMutedBeforeLoop = partStem in player.muted.value
            // The first pass of a loop always has the part audible.
            player.setMuted(player.muted.value - partStem)
        } else if (loop == null) {
            partMutedBeforeLoop?.let { player.setMuted(if (it) player.muted.value + partStem else player.muted.value - partStem) }
            partMutedBeforeLoop = null
        }
        // The tracker gets the loop in tab time, not audio time.
        val tabRange = loop?.let { tab.timeMap.tabTime(it.start)..tab.timeMap.tabTime(it.endInclusive) }
        practice.loopChanged(tabRange)
        // Practice results are written on every loop change.
        savePractice()
        advanceCoach()
    }

    private fun loopPassed() {
        loopPass++
        if (trainerActive && loopPass % max(Prefs.trainerEvery, 1) == 0
            && player.rate.value < Prefs.trainerEnd - 0.001) {
            // Takes the next planned rate above the current one. If none is above it, jumps
            // straight to the end speed.
            val next = trainer.rates.firstOrNull { it > player.rate.value + 0.001 } ?: Prefs.trainerEnd.toDouble()
            player.setRate(next.toFloat())
            // Truncated, not rounded: 0.875 shows as "87%".
            val pct = (next * 100).toInt().toString() + "%"
            show(if (next >= Prefs.trainerEnd - 0.001) "Speed $pct, the top of the plan" else "Speed $pct")
        }
        if (Prefs.listenThenPlay) {
            if (partMutedBeforeLoop == null) partMutedBeforeLoop = partStem in player.muted.value
            // Even passes listen to the part, odd ones play over it
            player.setMuted(if (loopPass % 2 == 0) player.muted.value - partStem else player.muted.value + partStem)
        }
    }

    fun toggleListenThenPlay() {
        Prefs.listenThenPlay = !Prefs.listenThenPlay
        if (Prefs.listenThenPlay) {
            if (player.loop.value != null) {
                if (partMutedBeforeLoop == null) partMutedBeforeLoop = partStem in player.muted.value
                player.setMuted(player.muted.value - partStem)
                loopPass = 0
            }
            show("Listen, then play: every other loop has ${instrument.part} in.")
        } else {
            // Restores the part's mute state from before the loop, then forgets it.
            partMutedBeforeLoop?.let { player.setMuted(if (it) player.muted.value + partStem else player.muted.value - partStem) }
            partMutedBeforeLoop = null
            show("Listen, then play is off.")
        }
    }

    fun trainerToggled() {
        // Turning the trainer on mid-loop restarts it at its start speed.
        if (Prefs.trainerOn && proTools && player.loop.value != null) {
            player.setRate(Prefs.trainerStart.toFloat())
            loopPass = 0
        }
    }

    // MARK: Tab seeking

    /** Seeks to a tab time: the video for a video song, the audio otherwise. */
    fun seek(toTab: Double) {
        // Tab times before the audio starts are clamped to zero.
        val audio = max(0.0, tab.timeMap.audioTime(toTab))
        if (song.isVideo) video.seek(audio) else player.seek(audio)
    }

    /** Shows the one track that best fits the player's instrument, unless tracks were already chosen. */
    fun pickPlayersTrack() {
        // A choice already saved for the song is kept.
        if (song.visibleTracks != null) return
        val pick = instrument.bestTrack(tab.tracks, GuitarStyle.from(Prefs.guitarStyle)) ?: return
        update { it.copy(visibleTracks = listOf(pick)) }
        tab.showTracks(listOf(pick))
    }

    fun tracksLoaded() {
        pickPlayersTrack()
        autoSyncIfNeeded()
        loadPractice()
        // Fill in the album from the tab when the song has none
        if (song.album == null && tab.album.isNotEmpty())
            update { it.suggest(Song.Field.Album, tab.album) }
    }

    /** The bar the cursor is on, or the first bar of the song. */
    fun bar(atAudio: Double): Int? {
        val t = tab.timeMap.tabTime(atAudio)
        val bars = practice.bars
        // Allows a 1 ms tolerance. Before the first bar it gives the first bar; with no bars it
        // gives null.
        return bars.lastOrNull { it.start <= t + 0.001 }?.bar ?: bars.firstOrNull()?.bar
    }

    fun toggleMute(id: String) = player.toggleMute(id)

    /** Pro only. */
    fun setPitch(semitones: Int) {
        if (proTools) player.setSemitones(semitones) else ProStore.paywall.value = ProReason.Pitch
    }

    fun openTrainer() {
        if (proTools) { showingTrainer = true; Analytics.capture(AnalyticsEvent.SpeedTrainerOpened) }
        else ProStore.paywall.value = ProReason.Trainer
    }

    fun openSpeeds() {
        if (proTools) showingSpeeds = true else ProStore.paywall.value = ProReason.Speed
    }

    fun proChanged() {
        // Without Pro, speed and pitch go back to normal
        if (!proTools) { player.setRate(1f); player.setSemitones(0) }
    }

    /** A sync point that has just been placed, with enough to undo it without losing the rest. */
    data class SyncAdjustment(val point: SyncPoint, val onsets: List<Double>, val mapBefore: TabTimeMap)
}
