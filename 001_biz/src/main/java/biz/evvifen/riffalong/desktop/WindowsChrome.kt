package biz.evvifen.riffalong.desktop

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.ptr.IntByReference
import java.awt.Window

/**
 * On Windows, asks the OS to draw this window's title bar in dark mode.
 *
 * A no-op everywhere but Windows; any failure of the native call is ignored.
 */
object WindowsChrome {
    fun apply(window: Window) {
        // Non-Windows systems return before any native library is loaded.
        if (!System.getProperty("os.name").startsWith("Windows")) return
        runCatching {
            val hwnd = Native.getWindowPointer(window)
            val dwmapi = NativeLibrary.getInstance("dwmapi")
            val set = dwmapi.getFunction("DwmSetWindowAttribute")
            val on = IntByReference(1)
            // 4 is the byte size of the Int that on points to.
            set.invokeInt(arrayOf(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, on, 4))
        }
    }

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
}
