package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.youtube.VideoBrowser
import biz.evvifen.riffalong.youtube.YouTubeVideoController
import me.friwi.jcefmaven.CefAppBuilder
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter
import org.cef.CefApp
import org.cef.CefSettings
import org.cef.SteadyFocusClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefMenuModel
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefContextMenuHandlerAdapter
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefFocusHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import java.awt.KeyboardFocusManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

/**
 * The shared Chromium: one [CefApp] and client for all browsers of the
 * app.
 */
object Chromium {
    /**
     * start must run before client, views' owners or shutDown touch these; reading an unset
     * lateinit throws.
     */
    private lateinit var app: CefApp
    lateinit var client: SteadyFocusClient
        private set

    /** Browser → the ScoreView that owns it. */
    internal val views = ConcurrentHashMap<CefBrowser, ScoreView>()

    /** Browser → the player bridge that owns it. */
    val videos = ConcurrentHashMap<CefBrowser, YouTubeVideoController>()

    fun start(cacheFolder: File) {
        val builder = CefAppBuilder()
        builder.setInstallDir(File(cacheFolder, "chromium"))
        // Browsers render into native windows, not off-screen buffers.
        builder.cefSettings.windowless_rendering_enabled = false
        // With riffalong.data set, the cache lives there instead.
        val data = System.getProperty("riffalong.data")
        builder.cefSettings.root_cache_path =
            if (data != null) File(data, "chromium-cache").path
            else File(cacheFolder, "chromium-cache").path
        builder.setAppHandler(object : MavenCefAppHandlerAdapter() {})
        // No notifications; audio may autoplay without a user gesture.
        builder.addJcefArgs(
            "--disable-notifications", "--disable-features=NativeNotifications",
            "--autoplay-policy=no-user-gesture-required")
        // With riffalong.data set, keep background and occluded
        // browsers running at full speed.
        if (data != null) builder.addJcefArgs(
            "--disable-backgrounding-occluded-windows",
            "--disable-renderer-backgrounding",
            "--disable-background-timer-throttling")

        // The client can only be created from a built app, so this order is fixed.
        app = builder.build()
        client = SteadyFocusClient.create(app)

        // Page messages go to the player, a tab browser session or the
        // score view owning the browser, in that order.
        val router = CefMessageRouter.create(
            CefMessageRouter.CefMessageRouterConfig("cefQuery", "cefQueryCancel"))
        router.addHandler(object : CefMessageRouterHandlerAdapter() {
            override fun onQuery(
                browser: CefBrowser,
                frame: CefFrame,
                queryId: Long,
                request: String,
                persistent: Boolean,
                callback: CefQueryCallback
            ): Boolean {
                // The player is checked first, so a browser also known as a tab session or score
                // view still reaches the player.
                val video = videos[browser]
                if (video != null) video.received(request)
                else if (TabBrowsers.sessions.containsKey(browser)) TabBrowsers.message(browser, request)
                else views[browser]?.received(request)
                // Every query is answered with an empty success and claimed, even when no owner
                // matched, so the page never sees a failure callback.
                callback.success("")
                return true
            }
        }, true)
        client.addMessageRouter(router)
        // Assets folder: riffalong.assets, else the packaged resources
        // dir, else ./assets.
        TabBrowsers.install(File(
            System.getProperty("riffalong.assets")
                ?: System.getProperty("compose.application.resources.dir") ?: "assets"))

        // Page console output, only when riffalong.debug is set.
        if (System.getProperty("riffalong.debug") != null) {
            client.addDisplayHandler(object : CefDisplayHandlerAdapter() {
                override fun onConsoleMessage(
                    browser: CefBrowser,
                    level: CefSettings.LogSeverity,
                    message: String,
                    source: String,
                    line: Int
                ): Boolean {
                    // Source is cut to its file name, e.g. a message from .../js/main.js line 12
                    // prints as "main.js:12".
                    println("PAGE $level ${source.substringAfterLast('/')}:$line $message")
                    // Returning false leaves CEF's own console handling in place.
                    return false
                }
            })
        }

        // Clear Swing's global focus owner whenever CEF takes focus.
        client.addFocusHandler(object : CefFocusHandlerAdapter() {
            override fun onGotFocus(browser: CefBrowser) {
                // Deferred to the Swing event thread, where focus state is changed.
                SwingUtilities.invokeLater {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner()
                }
            }
        })

        // No context menu: clearing the model leaves no items.
        client.addContextMenuHandler(object : CefContextMenuHandlerAdapter() {
            override fun onBeforeContextMenu(
                browser: CefBrowser,
                frame: CefFrame,
                params: CefContextMenuParams,
                model: CefMenuModel
            ) { model.clear() }
        })
    }

    fun shutDown() {
        // Works on a copy, so views leaving the map during close don't disturb the loop.
        views.values.toList().forEach { it.close() }
        VideoBrowser.shutDown()
        // The app is disposed last, after the browsers that depend on it are closed.
        app.dispose()
    }
}
