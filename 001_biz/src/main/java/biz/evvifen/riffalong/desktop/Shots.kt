/*
 * Runs a ShotRun over the given desktop state and folder from inside composition.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.io.File

@Composable
fun Shots(state: DesktopState, folder: File) {
    // The Unit key starts this once when Shots enters composition, not again on recomposition.
    LaunchedEffect(Unit) { ShotRun(state, folder).run() }
}
