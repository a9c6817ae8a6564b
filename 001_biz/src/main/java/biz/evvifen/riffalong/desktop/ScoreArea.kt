/*
 * ScoreArea decides what fills the main pane for the current song: the tab score, a chord grid, a
 * words sheet, a waiting or status screen, or a prompt, with an optional chord lane and
 * full-screen controls below it. The analyzer's analyses and the words store are collected as
 * state, and a video's chart is fetched in the background. These are merged into one chart that
 * the grid, the sheet and the lane all draw from. A right-button release over any of them goes
 * through FixChordOnRightClick, which launches fixChordAfterDelay; while `fixingChord` is set, the
 * ChordPicker is shown. `followed()` decides whether chords track the video's clock or the audio
 * player's.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.analysis.SongAnalyzer
import biz.evvifen.riffalong.catalog.VideoCharts
import biz.evvifen.riffalong.chords.ChordGrid
import biz.evvifen.riffalong.chords.ChordLane
import biz.evvifen.riffalong.chords.ChordPicker
import biz.evvifen.riffalong.chords.ChordSheetView
import biz.evvifen.riffalong.chords.ChordStatus
import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.chords.WordsPrompt
import biz.evvifen.riffalong.chords.WordsStatus
import biz.evvifen.riffalong.chords.strumNotes
import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.core.SongAnalysis
import biz.evvifen.riffalong.core.SongWords
import biz.evvifen.riffalong.lyrics.Transcriber
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.NoteCapsule
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlinx.coroutines.launch

/** The score, or the reason there is no score, with the chord lane under it. */
@Composable fun ScoreArea(state: DesktopState, modifier: Modifier = Modifier, preview: ImageBitmap? = null) {
  val controller = state.controller
  val app = state.app
  // Remembered with no keys, so the same ScoreView stays in use for as long as ScoreArea stays
  // composed, whatever song is loaded.
  val view = remember { ScoreView.shared(app.context.assets.root) }
  val analyses by app.analyzer.analyses.collectAsState()
  val wordsBySong by app.words.words.collectAsState()
  // Falls back to 0.0 when there is no controller or the song isn't a video, and 0.0 is then
  // passed to produceState as a key.
  val videoDuration = controller?.takeIf { it.song.isVideo }?.video?.duration ?: 0.0
  // Starts as null and fetches again whenever the song id, the YouTube id or the duration changes,
  // so a video has no chart until the fetch returns.
  val videoChart by produceState<SongAnalysis?>(null, controller?.song?.id, controller?.song?.youtubeID, videoDuration) {
    val current = controller?.song
    val id = current?.youtubeID
    value = if (current != null && current.isVideo && id != null) VideoCharts.fetch(id, current, videoDuration) else null
  }
  // A chart from local analysis wins over the fetched video chart; the video chart only fills the
  // gap when the analyzer has nothing for this song id.
  val analysis = controller?.let { analyses[it.song.id] ?: videoChart }
  val words = controller?.let { wordsBySong[it.song.id] }
  val chart = controller?.let {
    val fixes = it.song.chordFixes
    val community = it.chords.communityEdits
    // chordFixes and communityEdits are not passed to chart() but are keys, so a saved fix or a
    // community edit makes the chart rebuild.
    remember(it, analysis, fixes, community, words) { it.chords.chart(analysis, words) }
  }
  val hasTabFile = controller?.song?.tabFileName != null
  // Both conditions are needed: a song with a tab file that is in Chords or Words mode doesn't
  // show the score.
  val showScore = hasTabFile && controller?.chords?.mode == SongContentMode.Tab
  // The page's own words when it couldn't read the tab; the message stands in for the blank score.
  val tabError = controller?.tab?.errorMessage
  // The lane needs Play mode, Tab mode, the preference switched on and a built chart; in full
  // screen the row below can appear without it.
  val showLane = controller != null && chart != null && state.mode == Mode.Play &&
      controller.chords.mode == SongContentMode.Tab && Prefs.chordLaneShown

  Column(modifier.background(theme.ground)) {
    Box(Modifier.weight(1f).fillMaxWidth()) {
      // With a preview image, the Swing panel is not created at all, and the image is drawn only
      // when the score would be shown.
      if (preview != null) {
        if (showScore) {
          Image(
            preview, contentDescription = null,
            modifier = Modifier.fillMaxSize().probe("score"),
            alignment = Alignment.TopStart, contentScale = ContentScale.FillWidth,
          )
        }
      } else {
        // When the score shouldn't show, the panel is shrunk to 1 dp rather than removed, so the
        // same JPanel holding the view's component stays in the tree.
        SwingPanel(
          factory = { JPanel(BorderLayout()).apply { add(view.component, BorderLayout.CENTER) } },
          modifier = if (showScore && tabError == null) Modifier.fillMaxSize() else Modifier.size(1.dp),
          background = theme.ground,
        )
      }
      when {
        controller == null -> Quiet("Pick a song",
          "Or add one. Riffalong splits it into vocals, guitar, bass, drums, piano and the rest, and the tab follows along.",
          Modifier.fillMaxSize(), mark = true) {
          PrimaryButton("Add a song", onClick = state::addSong, hint = MOD + " N")
        }
        showScore && tabError != null -> Quiet(tabError, modifier = Modifier.fillMaxSize()) {
          PrimaryButton("Change tab…", onClick = { state.changingTab = true })
        }
        showScore -> Unit  // the score is shown by the panel or preview above
        // With a null chart, Chords mode skips this branch and falls through to the analysis
        // status or the no-tab message below.
        controller.chords.mode == SongContentMode.Chords && chart != null -> {
          val (playhead, playing) = controller.followed()
          FixChordOnRightClick(controller, chart) {
            ChordGrid(chart, playhead, Prefs.simpleChords, playing, Prefs.chordSize, controller.chords::seekToChord,
              onFix = { controller.chords.fixChord(it, chart) }, modifier = Modifier.fillMaxSize().probe("chordGrid"))
          }
        }
        controller.chords.mode == SongContentMode.Words && chart != null -> {
          // The song's word fixes are a key too, so a fix or its undo shows at once.
          val sheet = remember(chart, words, controller.song.wordFixes) { controller.chords.sheet(chart, words) }
          // A null sheet means there are no usable words yet, so the words prompt is shown in its
          // place.
          if (sheet != null) {
            val (playhead, playing) = controller.followed()
            FixChordOnRightClick(controller, chart) {
              ChordSheetView(sheet, chart, playhead, Prefs.simpleChords, playing, Prefs.chordSize,
                controller.chords::seekToChord,
                onFixChord = { controller.chords.fixChord(it, chart) },
                onFixWord = { controller.chords.fixWord(it, sheet) },
                modifier = Modifier.fillMaxSize())
            }
          } else {
            WordsWaiting(state, controller, words)
          }
        }
        // Tab mode with a tab file was already caught by showScore, so this mostly covers a
        // non-video song in Chords or Words mode whose chart isn't ready yet.
        !controller.song.isVideo && (controller.chords.mode != SongContentMode.Tab || hasTabFile) -> {
          val status by app.analyzer.status.collectAsState()
          // A song with no status entry counts as not stuck; only Failed offers the retry.
          val stuck = status[controller.song.id] == SongAnalyzer.Status.Failed
          ChordStatus(stuck, { app.analyzer.retry(controller.song.id) }, Modifier.fillMaxSize())
        }
        else -> Quiet("No tab on this song", "Add a Guitar Pro file, or drop one anywhere in the window.",
          Modifier.fillMaxSize()) { PrimaryButton("Add a tab…", onClick = { state.changingTab = true }) }
      }
    }
    // In full screen (stand) the row shows even without the lane, so the play and exit controls
    // stay reachable.
    if (controller != null && (showLane || state.stand)) {
      Hairline()
      Row(
        Modifier.fillMaxWidth().background(theme.surface),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
      ) {
        // The weighted box takes the spare width, pushing the note capsule and full-screen
        // controls to the right end.
        Box(Modifier.weight(1f).probe("chordLane")) {
          if (showLane && chart != null) {
            // Only the clock is passed on; the lane doesn't get the playing flag that the grid and
            // the sheet receive.
            val tick = controller.followed().first
            FixChordOnRightClick(controller, chart) {
              ChordLane(chart, tick, Prefs.simpleChords, 0.8, controller.chords::seekToChord,
                onFix = { controller.chords.fixChord(it, chart) }, modifier = Modifier.fillMaxWidth())
            }
          }
        }
        if (state.stand) {
          controller.note?.let { NoteCapsule(it) }
          FullScreenControls(state, controller)
        }
      }
    }
  }
  // The chord picker opens while a chord is being fixed.
  controller?.chords?.fixingChord?.let { label ->
    ChordPicker(label,
      onListen = { controller.player.strum(it.strumNotes) },
      onSave = { controller.chords.saveChordFix(it, label) },
      onDismiss = { controller.chords.fixingChord = null },
    )
  }
}

/** The clock and playing state the chords follow: a video follows its own, not the audio player's. */
@Composable private fun SongController.followed(): Pair<State<Double>, Boolean> =
  if (song.isVideo) video.clock.collectAsState() to video.isPlaying
  else player.clock.collectAsState() to player.isPlaying.collectAsState().value

/** Shown in words mode while there is no sheet yet: the words prompt and a note about transcription. */
@Composable private fun WordsWaiting(state: DesktopState, song: SongController, heard: SongWords?) {
  // Holds the words status of every song keyed by song id; this song's entry is looked up below.
  val allStatus by state.app.words.status.collectAsState()
  val downloading by Transcriber.downloading.collectAsState()
  // The prompt is derived from this song's words status and from any words already heard; both may
  // be null.
  val prompt = song.chords.wordsPrompt(allStatus[song.song.id], heard)
  // The probe tag carries the prompt's name, so each prompt state has its own tag.
  Box(Modifier.fillMaxSize().probe("wordsPrompt.$prompt")) {
    WordsStatus(prompt, song.chords.wordLanguages, song.chords::writeWords, song.chords::answerWordsQuestion)
    // Download progress wins over the transcription note; a fraction of 0.427 reads as 42%, since
    // toInt truncates.
    val note = downloading?.let { "Downloading the speech model: ${(it * 100).toInt()}%" }
      ?: if (prompt == WordsPrompt.Ask || prompt == WordsPrompt.Offer)
        "Transcribed on this computer. The first song downloads a speech model, 547 MB." else null
    note?.let {
      Text(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp).probe("wordsNote"), style = Type.small)
    }
  }
}

/** Wraps the content so that releasing a right-button press over it starts fixing a chord. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable private fun FixChordOnRightClick(song: SongController, chart: ChordChart, content: @Composable () -> Unit) {
  val scope = rememberCoroutineScope()
  // Remembers whether the last press over this area had the secondary button down, because the
  // release event alone is checked here.
  var held by remember { mutableStateOf(false) }
  // Both handlers run in the Initial pass, so this wrapper sees presses and releases before the
  // grid, sheet or lane inside it does.
  Box(
    Modifier
      .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { held = it.buttons.isSecondaryPressed }
      .onPointerEvent(PointerEventType.Release, PointerEventPass.Initial) {
        // A release after a primary-only press is ignored, so left clicks reach the content
        // unchanged.
        if (!held) return@onPointerEvent
        // Cleared before launching, so one right-button press starts at most one fix.
        held = false
        // Launched in the composable's own scope, so the delayed fix runs without blocking the
        // event handler and is dropped if this area leaves composition.
        scope.launch { fixChordAfterDelay(song, chart) }
      },
  ) { content() }
}

/** Controls shown in full screen: play or pause (for audio), the content menu when chords
 *  show, and the way back out. */
@Composable private fun FullScreenControls(state: DesktopState, song: SongController) {
  // This reads the audio player's state, not the video's, which matches the play button only being
  // offered when the song has audio.
  val playing by song.player.isPlaying.collectAsState()
  Row(
    Modifier.padding(8.dp)
      .background(theme.raised, capsule)
      .padding(horizontal = 6.dp, vertical = 2.dp).probe("fullScreenControls"),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (song.hasAudio) {
      ToolButton(if (playing) Icons.pause else Icons.play, if (playing) "Pause" else "Play",
        onClick = state::playPause, hint = "Space")
    }
    // The content menu appears only when chords are showing; `filled = false` passes the menu's
    // unfilled style.
    if (song.chords.showsChords) ContentMenu(song, filled = false)
    // This is the only way out of full screen within this row; it toggles stand off, and the hint
    // shows its F shortcut.
    ToolButton(Icons.fullScreenExit, "Exit full screen", onClick = state::toggleStand,
      hint = "F", iconSize = 18.dp, tint = theme.ink)
  }
}
