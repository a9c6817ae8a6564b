package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay

@OptIn(ExperimentalComposeUiApi::class)
internal class TutorialRun {

    private lateinit var scene: ImageComposeScene

    suspend fun typeText(text: String) {
        for (ch in text) {
            val keyCode = KeyEvent.getExtendedKeyCodeForChar(ch.code)
            sendKey(KeyEvent.KEY_PRESSED, keyCode, ch)
            // AWT key-typed events carry the character and report an undefined key code, so 0 is
            // passed here while the pressed and released events carry the real code.
            sendKey(KeyEvent.KEY_TYPED, 0, ch)
            sendKey(KeyEvent.KEY_RELEASED, keyCode, ch)
            hold(55)
        }
    }

    private suspend fun keyDown(keyCode: Int, modifiers: Int = 0) {
        sendKey(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED, modifiers)
        sendKey(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED, modifiers)
        hold(120)
    }

    suspend fun clearText() {
        // Select-all uses Meta on macOS and Ctrl elsewhere. Backspace then deletes the selection.
        keyDown(KeyEvent.VK_A, if (isMac) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK)
        keyDown(KeyEvent.VK_BACK_SPACE)
    }

    suspend fun moveTo(x: Float, y: Float, ms: Long = 450) {
        val fromX = pointer.x
        val fromY = pointer.y
        val start = System.currentTimeMillis()
        while (true) {
            // Elapsed time is clamped to 0..1. For example, at t = 0.25 the eased value is
            // 0.15625.
            val t = ((System.currentTimeMillis() - start).toFloat() / ms).coerceIn(0f, 1f)
            // Smoothstep easing so the pointer accelerates and slows down.
            val eased = t * t * (3 - 2 * t)
            pointer = Offset(fromX + (x - fromX) * eased, fromY + (y - fromY) * eased)
            scene.sendPointerEvent(PointerEventType.Move, pointer)
            capture()
            // The loop stops only after the frame at t = 1 is sent and captured, so the pointer
            // always ends exactly on the target.
            if (t >= 1f) break
            delay(20)
        }
    }

    suspend fun moveTo(name: String) {
        // Throws IllegalStateException when the name is not found.
        val centre = checkNotNull(at(name)) { "$name is not on screen" }.center
        moveTo(centre.x, centre.y)
    }

    suspend fun click(name: String) {
        moveTo(name)
        press()
    }

    suspend fun press() {
        pressed = true
        scene.sendPointerEvent(PointerEventType.Press, pointer, button = PointerButton.Primary)
        hold(90)
        scene.sendPointerEvent(PointerEventType.Release, pointer, button = PointerButton.Primary)
        pressed = false
        hold(220)
    }

    suspend fun rightClick(name: String) {
        moveTo(name)
        pressed = true
        scene.sendPointerEvent(PointerEventType.Press, pointer, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
        hold(90)
        // The release reports no buttons held, so the secondary button does not look stuck.
        scene.sendPointerEvent(PointerEventType.Release, pointer, buttons = PointerButtons(), button = PointerButton.Secondary)
        pressed = false
        hold(250)
    }
}
