package biz.evvifen.riffalong.desktop

import androidx.compose.ui.geometry.Rect
import biz.evvifen.riffalong.song.SongController
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.delay
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.text.endsWith
import org.cef.browser.CefBrowser

suspend fun tabBrowserCheck(state: DesktopState, check: Check) {
    val songControllerRef = state.controller!!
    // A song without a tab file fails the check before any server starts.
    val tabBytesRef = state.app.library.tabFile(songControllerRef.song)?.readBytes()
    if (tabBytesRef == null) {
        check("the song has a tab to offer", false)
        return
    }
    val beforeRef = songControllerRef.song.tabFileName
    // The two halves a download must cross: a page with the link, and a file behind it.
    val serverRef = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Every path but one ending in .gp gets the link page, so the page path in the URL only needs
    // a name.
    serverRef.createContext("/") { exchange ->
        val path = exchange.requestURI.path
        val isGp = path.endsWith(".gp")
        val body = if (isGp) tabBytesRef
            else "<html><body><a id=d href='/song.gp' download>Download</a></body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", if (isGp) "application/octet-stream" else "text/html")
        // The attachment header makes the browser treat the .gp reply as a download rather than a
        // page.
        if (isGp) exchange.responseHeaders.add("Content-Disposition", "attachment; filename=song.gp")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    serverRef.start()
    // Port 0 lets the system pick a free port, so the URL must read the bound port back.
    state.tabBrowser = "http://127.0.0.1:${serverRef.address.port}/page.html"
    // Wait up to ten seconds for the browser window to register its session.
    var tries = 0
    while (TabBrowsers.sessions.isEmpty() && tries++ < 100) delay(100)
    check("Find online opens its own window", TabBrowsers.sessions.isNotEmpty())
    // Give the page time to load before clicking its link.
    delay(2000)
    // Taking the download is the browser's business, so the click comes from the page.
    val browserRef = TabBrowsers.sessions.keys.firstOrNull()
    if (browserRef != null) {
        val url = browserRef.url
        browserRef.executeJavaScript("document.getElementById('d').click()", url, 0)
    }
    // Wait up to ten seconds for the window to close itself.
    tries = 0
    while (state.tabBrowser != null && tries++ < 100) delay(100)
    check("the file it downloads becomes the song's tab, and the window closes",
        state.tabBrowser == null && songControllerRef.song.tabFileName != null,
        "$beforeRef to ${songControllerRef.song.tabFileName}")
    // Cleared even on failure so the window does not outlive the check.
    state.tabBrowser = null
    serverRef.stop(0)
    delay(2500)
}

/**
 * Strip left 10, start 2.0 s, 50 per second, audio 3.0 s gives x = 60.
 */
private fun syncChecksXOf(strip: Rect, startAt: Double, perSecond: Double, audio: Double): Float =
    strip.left + ((audio - startAt) * perSecond).toFloat()

private fun DesktopState.key(k: String, mod: Boolean = false, shift: Boolean = false, alt: Boolean = false): Boolean {
    return command(k, mod, shift, alt)
}
