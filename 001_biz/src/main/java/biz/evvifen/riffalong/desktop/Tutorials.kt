package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.io.File

private const val WIDTH = 1440
private const val HEIGHT = 740
private const val CAPTION = 70
private const val SCALE = 1.3333334f
private const val FRAME_MS = 40L
private const val RATE = 44100

/** Runs the scripted tutorial walkthrough once, against [state], with [folder] as its working folder. */
@Composable
fun Tutorials(state: DesktopState, folder: File) {
    // Keyed on Unit, so recomposition never restarts the walkthrough; a new run begins only when
    // Tutorials re-enters composition.
    LaunchedEffect(Unit) { TutorialRun(state, folder).run() }
}
