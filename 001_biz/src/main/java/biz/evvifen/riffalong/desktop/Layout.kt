package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.youtube.VideoBrowser
import org.jetbrains.skia.Image as SkiaImage

/**
 * Fixed width of the library column.
 */
val LIBRARY_WIDTH = 288.dp

// Below this window width the library is hidden.
val NARROW = 1000.dp

// Fixed width of the side panel.
val PANEL_WIDTH = 320.dp

/**
 * Fixed width of the video column. The placeholder's height is derived from it at 16:9.
 */
val VIDEO_WIDTH = 440.dp

// Brand artwork, decoded once from the bundled resource.
val pickMic: ImageBitmap by lazy {
    // Decoding happens on first access only. A missing resource throws here, and `use` closes the
    // stream once it is read.
    val bytes = Thread.currentThread().contextClassLoader
        .getResourceAsStream("brand/pick_mic.webp")!!
        .use { it.readBytes() }
    SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
}

/**
 * The whole window: library, toolbar, score, video, side panel and transport, with the
 * sheets drawn over them. [scorePreview], when given, is shown in place of the live score
 * view, and the video browser is then not mounted.
 */
@Composable
internal fun AppContent(state: DesktopState, scorePreview: ImageBitmap? = null) {
    val controller = state.controller
    BoxWithConstraints(Modifier.fillMaxSize().background(theme.ground)) {
        // When the window crosses the breakpoint, this effect runs again and resets the library to
        // visible on wide windows and hidden on narrow ones. Between crossings, a manual change to
        // showLibrary is left as it is.
        val narrow = maxWidth < NARROW
        // Show or hide the library whenever the window crosses the breakpoint.
        LaunchedEffect(narrow) { state.showLibrary = !narrow }
        Row(Modifier.fillMaxSize()) {
            // The stand hides the library and the rest of the chrome.
            if (state.showLibrary && !state.stand) Library(state, Modifier.width(LIBRARY_WIDTH).fillMaxHeight())
            if (state.showLibrary && !state.stand) Hairline(overScore = true)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (!state.stand) SongToolbar(state)
                val panel = state.panel
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // The score takes whatever width the video and panel leave.
                    ScoreArea(state, Modifier.weight(1f).fillMaxHeight(), scorePreview)
                    // `== true` treats a null controller or song as having no video.
                    val video = controller?.song?.isVideo == true
                    if (video) Hairline(overScore = true)
                    if (scorePreview == null && VideoBrowser.component != null) {
                        // Collapsed to 1dp when the song has no video.
                        Column(
                            Modifier.width(if (video) VIDEO_WIDTH else 1.dp).fillMaxHeight(),
                        ) { VideoPlayer(if (video) controller else null) }
                    } else if (video) {
                        // Without a browser component, a black 16:9 placeholder stands in for the player.
                        Box(probe(Modifier.width(VIDEO_WIDTH).height(VIDEO_WIDTH * 9 / 16).background(Color.Black), "videoPlayer"))
                    }
                    // The panel needs both a selected panel and a song controller, and the stand
                    // hides it.
                    if (panel != null && controller != null && !state.stand) {
                        Hairline(overScore = true)
                        SidePanelView(state, controller, panel, probe(Modifier.width(PANEL_WIDTH).fillMaxHeight(), "panel"))
                    }
                }
                if (controller != null && !state.stand) {
                    Prompt(state, controller)
                    Hairline()
                    // The control region under the score depends on the mode and the song.
                    when {
                        state.mode == Mode.Fix -> FixPanel(state, controller)
                        controller.song.isVideo -> VideoPanel(state, controller)
                        controller.showingSyncEditor -> SyncEditor(state, controller)
                        else -> ControlsPanel(state, controller)
                    }
                }
            }
        }
    }

    // These sheets need a song controller. Without one, none of them is composed.
    if (controller != null) {
        ConfirmRevert(state, controller)
        ShareEditsQuestion(state, controller)
        if (state.choosingWordsLanguage) WordsLanguageSheet(state, controller)
        controller.chords.fixingWord?.let { FixWordSheet(state, controller, it) }
        if (controller.showingTrainer) TrainerSheet(controller)
        if (controller.showingTuner) TunerSheet(controller)

        if (state.changingTab) TabSourcesSheet(state, controller, onDone = { state.changingTab = false })

        // Coachmarks only while playing, and not on the stand.
        if (!state.stand && state.mode == Mode.Play) {
            // A null coachStep means no bubble is shown.
            // Each step gets a popup window of its own: a moved one isn't always repainted.
            controller.coachStep?.let { key(it) { CoachBubble(state, controller, it) } }
        }
    }

    if (state.showShortcuts) ShortcutsSheet(state)
    state.editingInfo?.let { EditInfoSheet(state, it, onDone = { state.editingInfo = null }) }
    state.addingSong?.let { AddSongSheet(it) }
    val paywall by ProStore.paywall.collectAsState()
    paywall?.let { PaywallSheet(state, it) }
    if (state.showAccount) AccountSheet(state)
    state.tabNeedingSong?.let { WhichSongSheet(state, it) }
    (state.importing ?: state.exporting)?.let {
        SongFileProgress(if (state.importing != null) "Opening the song file…" else "Saving the song file…", it)
    }
    if (state.signingIn) SignInSheet(state, state.signingInAtLaunch)
    if (state.showAcknowledgements) AcknowledgementsSheet(state, onClose = { state.showAcknowledgements = false })
    // Not while signing in.
    if (state.askingInstrument && !state.signingIn) InstrumentSheet(onDone = { state.askingInstrument = false })
    state.alert?.let { AlertSheet(it, onDismiss = { state.alert = null }) }
}

/** A centred message: an optional brand mark, a title, an optional detail and an action. */
@Composable
internal fun Quiet(
    title: String,
    detail: String? = null,
    modifier: Modifier = Modifier,
    // Shows the brand artwork above the title.
    mark: Boolean = false,
    action: @Composable () -> Unit = {},
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (mark) {
                Image(pickMic, null, Modifier.width(76.dp).height(76.dp))
            }
            // The title is drawn 1.3 times larger than the normal title style.
            Text(title, style = Type.title.copy(fontSize = Type.title.fontSize * 1.3f, textAlign = TextAlign.Center))
            if (detail != null) Text(detail, style = Type.body.copy(color = theme.muted, textAlign = TextAlign.Center))
            action()
        }
    }
}
