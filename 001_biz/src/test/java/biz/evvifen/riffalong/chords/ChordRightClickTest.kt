/*
 * Renders the chord grid and lane headless with ImageComposeScene, after TestApp.start gives the
 * app a data folder. The first test builds a chart by hand and sends synthetic presses through
 * Mouse, collecting each seek the grid reports. The second only checks that a lane over an empty
 * analysis renders.
 */
package biz.evvifen.riffalong.chords

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.core.ChordDecoder
import biz.evvifen.riffalong.core.SongAnalysis
import biz.evvifen.riffalong.desktop.Mouse
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChordRightClickTest {
    @TempDir lateinit var dir: File

    @Test
    fun `a right press on a chord in the grid seeks to that chord, as a tap does`() {
        TestApp.start(dir)
        // Twenty beats 0.5 s apart, a downbeat every 2 s, and five two-second chords: C from 0 to
        // 2, A minor from 2 to 4, and so on to C from 8 to 10.
        val chart = ChordChart(SongAnalysis(
            beats = DoubleArray(20) { it * 0.5 }, downbeats = DoubleArray(5) { it * 2.0 },
            chords = listOf("C:maj", "A:min", "F:maj", "G:maj", "C:maj").mapIndexed { i, c -> ChordDecoder.Segment(i * 2.0, i * 2.0 + 2, c) },
            tuning = 0.0,
        ))
        val seeks = mutableListOf<Double>()
        val scene = ImageComposeScene(1200, 300) {
            ChordGrid(chart, mutableStateOf(0.0), true, false, 1.0, { seeks += it }, {})
        }
        val mouse = Mouse(scene) { System.nanoTime() }
        mouse.frame()
        for (x in listOf(150, 450)) {
            seeks.clear()
            mouse.rightClick(x, 40)
            // A right press and then a left one at the same spot must each seek once, both to the
            // same time.
            mouse.click(x, 40)
            assertEquals(2, seeks.size, "at $x: $seeks")
            assertEquals(seeks[1], seeks[0], "at $x")
        }
        // seeks is cleared on each pass, so it now holds only the presses at x 450, which must
        // land past the first chord's two seconds.
        assertTrue(seeks[0] > 2.0, "$seeks")
        scene.close()
    }

    @Test
    fun `the lane shows a chart with no beats, as a song too short to track gives`() {
        TestApp.start(dir)
        val chart = ChordChart(SongAnalysis(beats = DoubleArray(0), downbeats = DoubleArray(0), chords = emptyList(), tuning = 0.0))
        val scene = ImageComposeScene(1200, 100) {
            ChordLane(chart, mutableStateOf(1.0), false, 1.0, {}, {})
        }
        scene.render()
        scene.close()
    }
}
