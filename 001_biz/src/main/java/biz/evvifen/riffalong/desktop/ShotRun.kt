package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Runs the checks against the app in an off-screen scene the size of the window, takes pictures
 * of it at twice that size into [folder], prints one line per check and halts.
 */
internal class ShotRun(private val state: DesktopState, private val folder: File) {
    private var failed = 0
    private val check = Check { name, ok, detail ->
        if (!ok) failed++
        println(if (ok) "PASS $name" else "FAIL $name: $detail")
    }

    suspend fun run() {
        folder.mkdirs()
        // Wait for a song that has actually loaded, not merely been opened.
        while (state.controller?.let { it.tab.tracks.isEmpty() || it.practice.bars.isEmpty() } != false) delay(100)
        state.controller!!.player.masterGain = 0.0f
        // The probes are read from this scene and the mouse acts on it; the live score stays in the
        // window.
        val scene = ImageComposeScene(1440, 900, Density(1f)) {
            CompositionLocalProvider(LocalProbing provides true) {
                DesktopTheme { AppContent(state, ImageBitmap(1, 1)) }
            }
        }
        val mouse = Mouse(scene) { System.nanoTime() }
        mouse.settle(1500)

        picture("opening", ::openingIdle)
        val clicksAt = Probe.at["clicks"]
        picture("clicks") { openingClicksAt(it, clicksAt) }
        val moreAt = Probe.at["tool.more"]
        picture("more") { openingMoreAt(it, moreAt) }

        scoreMouseChecks(state, "first song", check)
        state.syncChecks(mouse, check)
        parityChecks(state, mouse, check) { picture(it, ::runIdle) }
        tabBrowserCheck(state, check)
        keyChecks(state, check)
        // Last, as it opens another song; it drags across bars on this one first.
        secondSongChecks(state, check)

        println("SHOTS DONE, $failed failed")
        scene.close()
        Runtime.getRuntime().halt(if (failed == 0) 0 else 1)
    }

    /** [name].png: the window at twice its size, after [opening] has acted on it. */
    private suspend fun picture(name: String, opening: suspend (ImageComposeScene) -> Unit) {
        // The score is a browser page, so its own screenshot stands in for it.
        val page = File(folder, "$name.score.png")
        val preview = runCatching {
            withContext(Dispatchers.IO) { state.controller!!.tab.view.snapshot(page) }
            Image.makeFromEncoded(page.readBytes()).toComposeImageBitmap()
        }.getOrNull()
        page.delete()
        // Without LocalProbing this scene leaves the probes to the one the checks read.
        val scene = ImageComposeScene(2880, 1800, Density(2f)) {
            DesktopTheme { AppContent(state, preview ?: ImageBitmap(1, 1)) }
        }
        settle(scene, 500)
        opening(scene)
        File(folder, "$name.png").writeBytes(scene.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
        println("SHOT $name")
    }

    fun click(scene: ImageComposeScene, x: Float, y: Float) {
        scene.sendPointerEvent(PointerEventType.Move, Offset(x, y))
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), button = PointerButton.Primary)
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), button = PointerButton.Primary)
    }

    /** Renders [scene] for [ms] in frame-sized steps, so layout and animations land. */
    suspend fun settle(scene: ImageComposeScene, ms: Int) {
        repeat(ms / 16) { scene.render(System.nanoTime()).close(); delay(16) }
    }
}

/** An empty step: nothing is done to the scene. */
private suspend fun `runIdle`(scene: ImageComposeScene) = Unit

/** An empty step: nothing is done to the scene. */
private suspend fun openingIdle(scene: ImageComposeScene) = Unit

/** If found, click the centre of [clicksAt] at twice its coordinates, then let the scene settle. */
private suspend fun ShotRun.`openingClicksAt`(scene: ImageComposeScene, clicksAt: Rect?) = clicksAt?.let {
    // Coordinates are doubled, so a rect centred at (40, 10) is clicked at (80, 20).
    click(scene, it.center.x * 2, it.center.y * 2)
    settle(scene, 250)
} ?: Unit

/** If found, click the centre of [moreAt] at twice its coordinates, then let the scene settle. */
private suspend fun ShotRun.`openingMoreAt`(scene: ImageComposeScene, moreAt: Rect?) = moreAt?.let {
    // Coordinates are doubled, so a rect centred at (40, 10) is clicked at (80, 20).
    click(scene, it.center.x * 2, it.center.y * 2)
    settle(scene, 250)
} ?: Unit
