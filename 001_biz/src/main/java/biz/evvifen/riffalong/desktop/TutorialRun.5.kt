package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

private class TutorialRun(private val state: DesktopState) {
  private lateinit var scene: ImageComposeScene

  // Presses the primary button at the start point, moves to the end point while held, then releases.
  suspend fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float, ms: Long = 900L) {
    moveTo(fromX, fromY)
    pressed = true
    scene.sendPointerEvent(PointerEventType.Press, pointer, button = PointerButton.Primary)
    hold(120)
    moveTo(toX, toY, ms)
    hold(120)
    scene.sendPointerEvent(PointerEventType.Release, pointer, button = PointerButton.Primary)
    pressed = false
    hold(250)
  }

  // Scrolls by the given amount in eight equal steps, optionally with the modifier key held.
  suspend fun wheel(x: Float, y: Float, by: Float, mod: Boolean = false) {
    moveTo(x, y, 300)
    // Each event carries one eighth of the total, so by = 240 sends eight scrolls of 30.
    repeat(8) {
      scene.sendPointerEvent(
        PointerEventType.Scroll,
        pointer,
        scrollDelta = Offset(0f, by / 8),
        keyboardModifiers = PointerKeyboardModifiers(mod)
      )
      hold(40)
    }
  }

  private suspend fun key(label: String, key: String, mod: Boolean = false, shift: Boolean = false, alt: Boolean = false) {
    keycap = label
    // Commands take priority: the editor receives the key only when no command handled it and the
    // mode is Fix.
    if (!state.command(key, mod, shift, alt) && state.mode == Mode.Fix) {
      state.editor.key(key, mod, shift, alt)
    }

    // The keycap label stays set for 650 ms, then clears.
    hold(650)
    keycap = null
  }

  // Asks the score view where the first beat of the bar sits and maps that page point onto the scene.
  private suspend fun barPoint(bar: Int): Offset {
    val view = c.tab.view
    // The script returns null when no bar has this index, and reports the bar's first beat x with
    // the bar's vertical middle.
    val body: String? = view.evaluate(
      """
            (function () {
              const look = window.RiffalongAlphaTab.renderer.boundsLookup;
              const rect = document.getElementById('alphaTab').getBoundingClientRect();
              for (const system of look.staffSystems) for (const master of system.bars) {
                if (master.index !== $bar) continue;
                const beat = master.bars[0].beats[0];
                return (rect.left + beat.onNotesX) + ',' + (rect.top + master.visualBounds.y + master.visualBounds.h / 2);
              }
              return null;
            })()
            """.trimIndent()
    ) as String?
    val parts: List<String> = body?.trim('"')?.split(',')
      ?: throw IllegalStateException("bar $bar isn't laid out")
    val score: Rect = at("score") ?: throw IllegalStateException("no score on screen")
    // 1.3333334 is the scale between page pixels and scene pixels.
    return Offset(score.left + parts[0].toFloat() * 1.3333334f, score.top + parts[1].toFloat() * 1.3333334f)
  }

  /**
   * Inverse of the scale in barPoint: with score.left = 100, a scene x of 233.33 gives page x 100.
   * Throws if no score is on screen.
   */
  private fun pagePoint(p: Offset): Offset {
    val score: Rect = at("score")!!
    return Offset((p.x - score.left) / 1.3333334f, (p.y - score.top) / 1.3333334f)
  }
}
