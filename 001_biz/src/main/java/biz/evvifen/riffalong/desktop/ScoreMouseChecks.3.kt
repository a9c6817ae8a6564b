package biz.evvifen.riffalong.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Drag across bars, confirm the selection, then confirm the pointer afterwards is inert. */
suspend fun dragSelectChecks(state: DesktopState, check: Check) {
    val c = state.controller!!
    c.clearLoop()
    c.player.pause()
    state.seek(0.0)
    c.tab.view.run(
        "document.getElementById('viewport').scrollTop = 0"
    )
    delay(800)

    // Bar indices of the first staff system fully inside the viewport
    val ids =
        c.tab.view.evaluate(
            "(function () {\n" +
                "  const top = document.getElementById('alphaTab').getBoundingClientRect().top;\n" +
                "  const on = window.RiffalongAlphaTab.renderer.boundsLookup.staffSystems.find(s => " +
                "top + s.visualBounds.y > 20 && top + s.visualBounds.y + s.visualBounds.h < innerHeight - 20);\n" +
                "  return on ? on.bars.map(b => b.index).join(',') : '';\n" +
                "})()"
        )
            ?.trim('"')
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()
    // The second and fourth bars of that system are dragged between, for example ids 4,5,6,7 give
    // 5..7. With fewer ids, bars 1 and 3 are used.
    val from = ids.getOrNull(1) ?: 1
    val to = ids.getOrNull(3) ?: 3
    val a = barPoint(state, from) ?: return check("the bars to drag are on the page", false)
    val b = barPoint(state, to) ?: return check("the bars to drag are on the page", false)

    val v = c.tab.view
    withContext(Dispatchers.IO) {
        v.mouse("mouseMoved", a.first, a.second)
        v.mouse("mousePressed", a.first, a.second, button = true, clickCount = 1)
        // Eight held-button moves approach the target in equal steps, and the eighth lands exactly
        // on b.
        for (i in 1..8) {
            v.mouse(
                "mouseMoved",
                a.first + (b.first - a.first) * i / 8,
                a.second + (b.second - a.second) * i / 8,
                button = true
            )
        }
        v.mouse("mouseReleased", b.first, b.second, clickCount = 1)
    }
    delay(500)

    check(
        "dragging across bars selects them",
        c.tab.selection?.bars == from..to,
        c.tab.selection?.bars
    )

    withContext(Dispatchers.IO) {
        // Button-free moves pass 10 to 60 px right of and 90 px below the drop point.
        for (i in 1..6) v.mouse("mouseMoved", b.first + 10.0 * i, b.second + 90.0)
    }
    delay(300)
    val stray =
        v.evaluate("document.querySelectorAll('.at-selection > *').length")
            ?.toDoubleOrNull() ?: 0.0
    check("moving the mouse afterwards doesn't drag a highlight about", stray == 0.0, stray)

    val track = c.shownTrackId
    // Showing another track, then the original, forces a redraw. This is skipped when only one
    // track exists.
    c.tab.tracks.firstOrNull { it.id != track }?.let {
        c.shownTrackId = it.id
        delay(1500)
        check(
            "the tab draws again after a drag, with no error",
            c.tab.errorMessage == null,
            c.tab.errorMessage
        )
        c.shownTrackId = track
        delay(1500)
    }
    c.clearLoop()
    delay(200)
}
