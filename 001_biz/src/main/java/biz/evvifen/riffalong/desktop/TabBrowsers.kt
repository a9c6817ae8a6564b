package biz.evvifen.riffalong.desktop

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities.invokeLater
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefBeforeDownloadCallback
import org.cef.callback.CefDownloadItem
import org.cef.callback.CefDownloadItemCallback
import org.cef.handler.CefDownloadHandlerAdapter
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

/** Handlers for the embedded tab-search and video browsers: downloads, navigation,
 * popups and the injected helper script. */
object TabBrowsers {
    /** Open tab-search browsers and their sessions. */
    val sessions = ConcurrentHashMap<CefBrowser, TabBrowserSession>()

    /** Adds the handlers to the shared Chromium client. */
    fun install(assets: File) {
        val client = Chromium.client
        client.addDownloadHandler(
            object : CefDownloadHandlerAdapter() {
                override fun onBeforeDownload(
                    browser: CefBrowser, item: CefDownloadItem,
                    suggestedName: String, callback: CefBeforeDownloadCallback,
                ): Boolean {
                    // Returning false leaves downloads from browsers that aren't tab-search
                    // sessions to the client's default handling.
                    if (sessions[browser] == null) return false
                    // A name without a dot falls back to "gp", so "song.GP5" becomes ".gp5" and
                    // "song" becomes ".gp". The temp file keeps this extension because the
                    // completion check in onDownloadUpdated relies on it.
                    val extension = suggestedName.substringAfterLast('.', "gp").lowercase(Locale.ROOT)
                    callback.Continue(File.createTempFile("tab", ".$extension").path, false)
                    return true // saved to a temp file without a dialog
                }

                override fun onDownloadUpdated(
                    browser: CefBrowser,
                    item: CefDownloadItem,
                    callback: CefDownloadItemCallback,
                ) {
                    val session = sessions[browser] ?: return // only the tab window's own downloads land here
                    // This callback fires repeatedly during a download, so the session is only
                    // notified once the download is complete and has a path.
                    if (item.isComplete && item.fullPath.isNotEmpty()) {
                        val file = File(item.fullPath)
                        if (file.extension.lowercase(Locale.ROOT) in DesktopState.TABS) {
                            // Session callbacks are queued onto the Swing event thread, not run on
                            // the Chromium callback thread.
                            invokeLater { session.onFile(file) }
                        } else {
                            file.delete()
                            invokeLater {
                                session.onProblem("That wasn't a Guitar Pro file. Look for one marked Guitar Pro.")
                            }
                        }
                    }
                }
            },
        )
        client.addRequestHandler(
            object : CefRequestHandlerAdapter() {
                override fun onBeforeBrowse(
                    browser: CefBrowser, frame: CefFrame, request: CefRequest,
                    userGesture: Boolean, isRedirect: Boolean,
                ): Boolean {
                    // A video page navigating away from the local player opens in the
                    // system browser instead.
                    if (Chromium.videos.containsKey(browser) && frame.isMain) {
                        val url = request.url
                        if (!url.startsWith("http://localhost:") && request.url != "about:blank") {
                            // Failures to launch the system browser are ignored, and the
                            // navigation is still cancelled.
                            runCatching { Desktop.getDesktop().browse(URI(request.url)) }
                            return true
                        }
                    }
                    // Subframes of search pages, and all other browsers, navigate normally.
                    if (sessions[browser] == null || !frame.isMain) return false
                    val url = request.url ?: return false
                    // Pages the search keeps in its own window load normally.
                    if (TabSearch.staysInBrowser(url)) return false
                    // Anything else opens in the system browser, but only when the user
                    // clicked; other navigations are just blocked.
                    if (userGesture) runCatching { Desktop.getDesktop().browse(URI(url)) }
                    // Returning true cancels the navigation in this window.
                    return true
                }
            },
        )
        client.addLifeSpanHandler(
            object : CefLifeSpanHandlerAdapter() {
                /** Popups from a video page open in the system browser instead. */
                override fun onBeforePopup(
                    browser: CefBrowser, frame: CefFrame, targetUrl: String, targetFrameName: String?,
                ): Boolean {
                    // Popups from non-video browsers keep the default behaviour.
                    if (!Chromium.videos.containsKey(browser)) return false
                    runCatching { Desktop.getDesktop().browse(URI(targetUrl)) }
                    return true
                }
            },
        )
        client.addLoadHandler(
            object : CefLoadHandlerAdapter() {
                override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, status: Int) {
                    val session = sessions[browser] ?: return
                    if (!frame.isMain) return
                    // Tell the session the page loaded, then inject the helper script
                    // behind a webkit-style bridge that forwards to cefQuery.
                    invokeLater { session.onLoaded() }
                    // The script is reread on every main-frame load. If it is missing, onLoaded
                    // still fires but nothing is injected.
                    val helper = File(assets, "ugassist/scroll.js").takeIf(File::isFile)?.readText()
                    if (helper != null) {
                        // The bridge must be defined before the helper runs, because the helper
                        // posts through window.webkit.messageHandlers.ugassist. The !! turns any
                        // found value into a strict boolean.
                        browser.executeJavaScript(
                            "window.webkit = window.webkit || { messageHandlers: {} };" +
                                "window.webkit.messageHandlers.ugassist = { postMessage: function (m) { " +
                                "window.cefQuery({ request: JSON.stringify({ type: 'tabAssist', found: !!m.found }), " +
                                "persistent: false, onSuccess: function () {}, onFailure: function () {} }); } };" +
                                helper, browser.url, 0,
                        )
                    }
                }
            },
        )
    }

    /** Result from the injected helper: whether it found a tab on the page. */
    fun message(browser: CefBrowser, request: String) {
        // JSON.stringify adds no spaces, so the bridge sends exactly "found":true. Any other
        // request counts as not found.
        val found = request.contains("\"found\":true")
        // Messages for a browser whose session is gone are dropped.
        val session = sessions[browser] ?: return
        invokeLater { session.onFound(found) }
    }

}
