package biz.evvifen.riffalong.desktop

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.event.ComponentEvent
import java.lang.reflect.Method
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.jetbrains.skiko.SkiaLayer

// watches every JWindow that is shown or resized and nudges the skiko layers inside
// it: each layer's redrawer gets its bounds synced, then the layer is asked to render
// again. skiko is reached through reflection; if syncBounds is missing, only the
// re-render happens.
object PopupLayers {

    /**
     * This is looked up once, on first use. It is null if the class or method can't be found,
     * which makes the sync step a no-op.
     */
    private val sync: Method? by lazy {
        runCatching { Class.forName("org.jetbrains.skiko.redrawer.Redrawer").getMethod("syncBounds") }.getOrNull()
    }

    // listens app-wide for component events on any JWindow
    fun install() {
        Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
            val w = (e as? ComponentEvent)?.component as? JWindow ?: return@addAWTEventListener
            if (e.id == ComponentEvent.COMPONENT_RESIZED || e.id == ComponentEvent.COMPONENT_SHOWN) {
                settle(w)
            }
        }, AWTEvent.COMPONENT_EVENT_MASK)
    }

    // corrects right away and once more after 120 ms
    private fun settle(window: JWindow) {
        // The first pass is queued behind events already waiting rather than run inside the
        // listener. The Swing timer also fires on the event thread, once per event.
        SwingUtilities.invokeLater { correct(window) }
        Timer(120) { correct(window) }.apply { isRepeats = false }.start()
    }

    private fun correct(window: JWindow) {
        // A window hidden before a delayed pass runs is skipped.
        if (!window.isShowing) return
        for (layer in layers(window)) {
            val redrawer = runCatching {
                // The first public method named getRedrawer-something is used. If none exists, the
                // call throws, or it returns null, the layer gets no re-render either.
                layer.javaClass.methods.first { it.name.startsWith("getRedrawer") }.invoke(layer)
            }.getOrNull() ?: continue
            // Failures from syncBounds are swallowed so the re-render below still happens.
            runCatching { sync?.invoke(redrawer) }
            layer.needRender(false)
        }
    }

    // every skiko layer in the component tree, this component included
    private fun layers(c: Component): List<SkiaLayer> =
        (if (c is SkiaLayer) listOf(c) else emptyList()) +
            ((c as? Container)?.components?.flatMap { layers(it) } ?: emptyList())
}
