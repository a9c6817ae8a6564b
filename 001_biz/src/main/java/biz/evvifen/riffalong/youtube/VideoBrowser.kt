/*
 * Shares one lazily created CefBrowser among YouTubeVideoController instances, and the last caller
 * of show owns it. show creates the browser or reloads it with the host page. run and blank act
 * only for that owner, and shutDown closes the browser so the next show creates another.
 */
package biz.evvifen.riffalong.youtube

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.evvifen.riffalong.desktop.Chromium
import java.awt.Component
import org.cef.browser.CefBrowser

/**
 * One `CefBrowser` plays every video and idles on `about:blank` between them.
 */
object VideoBrowser {

    /**
     * Compose state set only when the browser is first created, so composables observing it
     * recompose to embed the browser's UI.
     */
    var component by mutableStateOf<Component?>(null)
        private set

    private var browser: CefBrowser? = null
    private var showing: YouTubeVideoController? = null

    fun show(controller: YouTubeVideoController, videoID: String) {
        showing = controller
        val url = VideoPages.url(videoID)
        val existing = browser
        if (existing == null) {
            val created = Chromium.client.createBrowser(url, false, false)
            browser = created
            Chromium.videos[created] = controller
            component = created.uiComponent
        } else {
            Chromium.videos[existing] = controller
            existing.loadURL(url)
        }
    }

    fun run(controller: YouTubeVideoController, script: String) {
        val b = browser ?: return
        // The identity check drops scripts from a controller whose video a later show call has
        // replaced.
        if (showing === controller) b.executeJavaScript(script, b.url ?: "", 0)
    }

    fun blank(controller: YouTubeVideoController) {
        if (showing !== controller) return
        showing = null
        browser?.loadURL("about:blank")
    }

    fun shutDown() {
        browser?.let {
            Chromium.videos.remove(it)
            it.close(true)
        }
        browser = null
    }
}
