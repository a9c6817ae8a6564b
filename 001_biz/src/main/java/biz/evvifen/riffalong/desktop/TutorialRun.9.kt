package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.theme.theme
import java.io.ByteArrayOutputStream

internal class TutorialRun(
    private val state: DesktopState,
    private var music: ByteArrayOutputStream,
) {

    /** The tutorial screen: the app page in a fixed 1440x740 box with the caption bar below,
     *  and the pointer overlay on top. */
    @Composable
    private fun runLayout() {
        Column(
            modifier = Modifier.fillMaxSize().background(theme.ground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.width(1440.dp).height(740.dp)) {
                // Falls back to a blank 1x1 page when there is no page yet.
                AppContent(state, getPage() ?: ImageBitmap(1, 1))
            }
            CaptionBar()
        }
        // The pointer goes on last so it is drawn in front of everything else.
        PointerOverlay()
    }

    @Composable
    private fun runThemed() {
        DesktopTheme { runLayout() }
    }

    @Composable
    private fun runRoot() {
        // Everything composed below here, including the theme, reads localProbing as true.
        CompositionLocalProvider(
            localProbing provides true,
        ) { runThemed() }
    }

    /**
     * Three mono samples a, b, c become the six floats a, a, b, b, c, c, while the count passed on
     * stays 3.
     */
    private fun playMono(mono: FloatArray) {
        // Playback and recording lock the same object, so their addSound calls never run at the
        // same time.
        synchronized(music) {
            // Each mono sample is written to both stereo channels.
            addSound(FloatArray(mono.size * 2) { mono[it / 2] }, mono.size, true)
        }
    }

    private fun recordBlock(block: FloatArray, count: Int) {
        synchronized(music) {
            addSound(block, count)
        }
    }

    /**
     * A negative byte prints as two unsigned hex digits, so -1 gives "ff", and 10 gives "0a".
     */
    private fun hexByte(byte: Byte): CharSequence = "%02x".format(byte)
}
