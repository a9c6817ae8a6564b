package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import java.awt.Canvas
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay

/**
 * Input-simulation helpers over an [ImageComposeScene].
 */
class Mouse(private val scene: ImageComposeScene, private val nanos: () -> Long) {

    /**
     * Only serves as the source component required by AWT KeyEvent.
     */
    private val source = Canvas()

    /**
     * The rendered image is discarded; rendering just advances the scene to the current time.
     */
    fun frame() { scene.render(nanos()).close() }

    // The AWT event is converted with Compose's toComposeEvent, looked up by reflection.
    private fun key(id: Int, code: Int, c: Char, modifiers: Int) {
        val awt = KeyEvent(source, id, System.currentTimeMillis(), modifiers, code, c)
        val composeEvent = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt")
            .getMethod("toComposeEvent", KeyEvent::class.java).invoke(null, awt)
        scene.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(composeEvent!!))
    }

    /** Dispatch a key press + release through the scene. [modifiers] uses
     *  AWT mask bits (CTRL_DOWN_MASK, etc). */
    fun press(code: Int, modifiers: Int = 0) {
        // Without a typed event and with CHAR_UNDEFINED, no text is entered; only shortcuts and
        // navigation react.
        key(KeyEvent.KEY_PRESSED, code, KeyEvent.CHAR_UNDEFINED, modifiers)
        key(KeyEvent.KEY_RELEASED, code, KeyEvent.CHAR_UNDEFINED, modifiers)
        frame()
    }

    /** Chord on the platform's shortcut modifier — Meta on macOS, Ctrl elsewhere. */
    fun pressMod(code: Int) = press(code, if (isMac) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK)

    /** Type [text] through key events, one char at a time — pressed, typed
     *  and released for each. */
    fun type(text: String) {
        for (c in text) {
            key(KeyEvent.KEY_PRESSED, KeyEvent.getExtendedKeyCodeForChar(c.code), c, 0)
            // AWT requires typed events to carry VK_UNDEFINED (0) as key code; the char rides
            // here.
            key(KeyEvent.KEY_TYPED, 0, c, 0)
            key(KeyEvent.KEY_RELEASED, KeyEvent.getExtendedKeyCodeForChar(c.code), c, 0)
            frame()
        }
    }

    /** Select-all then backspace in whatever field has focus. */
    fun selectAllAndDelete() {
        pressMod(KeyEvent.VK_A)
        press(KeyEvent.VK_BACK_SPACE)
    }

    /** Advance the scene for [ms]ms in frame-sized steps, rendering a frame
     *  before each delay. */
    suspend fun settle(ms: Int = 300) {
        // Integer division: 300 gives 18 steps (about 288 ms), 40 gives 2, and anything under 16
        // renders nothing.
        repeat(ms / 16) { frame(); delay(16) }
    }

    fun move(x: Number, y: Number) { scene.sendPointerEvent(PointerEventType.Move, Offset(x.toFloat(), y.toFloat())); frame() }
    fun press(x: Number, y: Number) { scene.sendPointerEvent(PointerEventType.Press, Offset(x.toFloat(), y.toFloat()), button = PointerButton.Primary); frame() }
    fun release(x: Number, y: Number) { scene.sendPointerEvent(PointerEventType.Release, Offset(x.toFloat(), y.toFloat()), button = PointerButton.Primary); frame() }

    /** Full press+release at one point. */
    fun click(x: Number, y: Number) { move(x, y); press(x, y); release(x, y) }

    /** Secondary-button press+release. The press carries the secondary button
     *  in the event's buttons set. */
    fun rightClick(x: Number, y: Number) {
        move(x, y)
        scene.sendPointerEvent(PointerEventType.Press, Offset(x.toFloat(), y.toFloat()),
            buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
        frame()
        // The release sends an empty buttons set, so the secondary button reads as up afterwards.
        scene.sendPointerEvent(PointerEventType.Release, Offset(x.toFloat(), y.toFloat()),
            buttons = PointerButtons(), button = PointerButton.Secondary)
        frame()
    }

    /** Scroll vertically [by]px at (x,y), with Ctrl held when [mod] is set. */
    fun wheel(x: Number, y: Number, by: Float, mod: Boolean = false) {
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(x.toFloat(), y.toFloat()), Offset(0f, by),
            keyboardModifiers = PointerKeyboardModifiers(mod))
        frame()
    }

    /** Press at one point, hold, move in six steps to the other, release. */
    suspend fun drag(fromX: Number, fromY: Number, toX: Number, toY: Number) {
        move(fromX, fromY); press(fromX, fromY)
        settle(40)
        for (step in 1..6) {
            // Each step covers a sixth of the path, e.g. 0 to 60 visits 10, 20 … 60, so the last
            // move lands on the release point.
            move(fromX.toFloat() + (toX.toFloat() - fromX.toFloat()) * step / 6, fromY.toFloat() + (toY.toFloat() - fromY.toFloat()) * step / 6)
            settle(16)
        }
        release(toX, toY)
        settle(200)
    }

    /** Click a probed control by name, failing the check if it isn't on screen. */
    suspend fun tap(name: String, check: Check) {
        val r = Probe.at[name]
        // A missing probe records a failed check and skips the click.
        if (r == null) { check("$name is on screen", false); return }
        click(r.center.x, r.center.y)
        settle(200)
    }
}
