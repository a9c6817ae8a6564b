package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * on and at are plain mutable fields with no locking around them.
 */
object Probe {
    var on = false
    val at = HashMap<String, Rect>()
}

/** True in the composition the test hooks read their probes from (a tutorial's or the shots' scene). */
internal val LocalProbing = staticCompositionLocalOf { false }

/**
 * Records this element's bounds in the window under [name] in [Probe.at] while [Probe.on] is set,
 * in the one composition that is probed (the scene the checks read, not the live window nor a
 * picture), and drops the entry when the element leaves the composition.
 */
fun Modifier.probe(name: String): Modifier = composed {
    if (!Probe.on || !LocalProbing.current) return@composed Modifier
    DisposableEffect(name) { ProbeEntryRemover(name) }
    Modifier.onGloballyPositioned { Probe.at[name] = it.boundsInWindow() }
}

/** [modifier] with a probe named [name]. */
@JvmName("probeOf")
fun probe(modifier: Modifier, name: String): Modifier = modifier.probe(name)
