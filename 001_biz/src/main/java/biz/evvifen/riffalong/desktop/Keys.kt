/*
 * Converts a Compose key event into a short key name by reading the AWT event behind it. Fixed
 * names come first for navigation and editing keys. F1 to F12 become "F1" to "F12" by their offset
 * from VK_F1; for example, F5's code minus F1's code plus one gives 5. Modifier keys return null,
 * while other keys use the typed character or fall back to the key code.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent

/**
 * Maps the AWT event behind a key event to a key name. Printable keys resolve to their
 * layout character; non-printable keys fall back to their key code. null means a modifier,
 * an unmapped key, or no AWT event.
 */
internal fun awtKey(event: KeyEvent): String? {
    // Without an AWT event there is no key code to match, so the function returns null at once.
    val awt = event.awtEventOrNull ?: return null
    return when (awt.keyCode) {
        java.awt.event.KeyEvent.VK_LEFT -> "ArrowLeft"
        java.awt.event.KeyEvent.VK_RIGHT -> "ArrowRight"
        java.awt.event.KeyEvent.VK_UP -> "ArrowUp"
        java.awt.event.KeyEvent.VK_DOWN -> "ArrowDown"
        java.awt.event.KeyEvent.VK_HOME -> "Home"
        java.awt.event.KeyEvent.VK_END -> "End"
        java.awt.event.KeyEvent.VK_PAGE_UP -> "PageUp"
        java.awt.event.KeyEvent.VK_PAGE_DOWN -> "PageDown"
        java.awt.event.KeyEvent.VK_DELETE -> "Delete"
        java.awt.event.KeyEvent.VK_BACK_SPACE -> "Backspace"
        java.awt.event.KeyEvent.VK_INSERT -> "Insert"
        java.awt.event.KeyEvent.VK_ESCAPE -> "Escape"
        java.awt.event.KeyEvent.VK_ENTER -> "Enter"
        in java.awt.event.KeyEvent.VK_F1..java.awt.event.KeyEvent.VK_F12 ->
            "F${awt.keyCode - java.awt.event.KeyEvent.VK_F1 + 1}"
        // Tab is grouped with the modifier keys here, so it also maps to null and never receives a
        // name.
        java.awt.event.KeyEvent.VK_SHIFT,
        java.awt.event.KeyEvent.VK_CONTROL,
        java.awt.event.KeyEvent.VK_META,
        java.awt.event.KeyEvent.VK_ALT,
        java.awt.event.KeyEvent.VK_ALT_GRAPH,
        java.awt.event.KeyEvent.VK_CAPS_LOCK,
        java.awt.event.KeyEvent.VK_TAB,
        -> null
        else -> {
            // The typed character is tried before the key code, so the current keyboard layout
            // decides what printable keys are called.
            val c = awt.keyChar
            when {
                // The check `c >= ' '` rejects control characters. For example, Ctrl+A gives
                // keyChar 1, so it falls through to the key-code branch and still returns "a".
                c != java.awt.event.KeyEvent.CHAR_UNDEFINED && c >= ' ' -> c.toString()
                // VK_A to VK_Z and VK_0 to VK_9 share their codes with ASCII 'A' to 'Z' and '0' to
                // '9'. So VK_A, which is 65, becomes 'A' and then "a".
                awt.keyCode in java.awt.event.KeyEvent.VK_A..java.awt.event.KeyEvent.VK_Z ||
                    awt.keyCode in java.awt.event.KeyEvent.VK_0..java.awt.event.KeyEvent.VK_9 ->
                    awt.keyCode.toChar().lowercaseChar().toString()
                // Only these three punctuation keys have a key-code fallback; any other key
                // without a printable character returns null.
                awt.keyCode == java.awt.event.KeyEvent.VK_EQUALS -> "="
                awt.keyCode == java.awt.event.KeyEvent.VK_MINUS -> "-"
                awt.keyCode == java.awt.event.KeyEvent.VK_SLASH -> "/"
                else -> null
            }
        }
    }
}
