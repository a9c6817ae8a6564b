package biz.evvifen.riffalong.desktop

import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.cef.browser.CefBrowser

// One JCEF browser displaying the score page.
class ScoreView private constructor(assets: File) {

    private val server = TabPageServer(assets)
    private val browser = Chromium.client.createBrowser(server.url, false, false)
    var onMessage: (String) -> Unit = {}
        set(value) {
            field = value
            // The page may already have posted `ready` before anyone listened, so replay it.
            if (pageReady) value("{\"type\":\"ready\"}")
        }

    // Fired when the browser component is shown or resized.
    var onShown: () -> Unit = {}

    private val results = ConcurrentHashMap<Long, CompletableDeferred<String?>>()
    private val nextResult = AtomicLong()
    /**
     * Never reset once set, so every later onMessage assignment gets the replay.
     */
    private var pageReady = false

    init {
        Chromium.views[browser] = this
        component.addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) {
                onShown()
            }

            override fun componentResized(e: ComponentEvent) {
                onShown()
            }
        })
    }

    val component: Component get() = browser.uiComponent

    // Whether the component is showing and has been laid out with a width.
    fun isOnScreen(): Boolean = component.isShowing && component.width > 0

    fun run(script: String) {
        // The browser URL can be null before the first load, hence the fallback.
        browser.executeJavaScript(script, browser.url ?: server.url, 0)
    }

    // Runs a script and returns its value as JSON, or null if no reply arrives in time.
    // The reply comes back through the message channel as a `__result` message; a script that
    // throws reports null.
    suspend fun evaluate(script: String): String? {
        // Ids start at 1 and are atomic, so concurrent evaluate calls never share a reply slot.
        val id = nextResult.incrementAndGet()
        val deferred = CompletableDeferred<String?>()
        results[id] = deferred
        // The script is embedded as a JSON string literal, so its quotes and newlines cannot break
        // the wrapper before eval sees them.
        run(
            """
            (function () {
              var value = null;
              try { value = eval(${Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(script))}); } catch (e) {}
              window.webkit.messageHandlers.guitaraoke.postMessage({ type: '__result', id: $id, value: value === undefined ? null : value });
            })();
            """.trimIndent(),
        )
        // The entry is removed after a reply or a timeout, so a reply arriving after 10 seconds
        // finds no entry and is dropped.
        return withTimeoutOrNull(10_000L) { deferred.await() }
            .also { results.remove(id) }
    }

    // Captures the page as a PNG through DevTools and writes it to file.
    fun snapshot(file: File) {
        val result = browser.devToolsClient
            .executeDevToolsMethod("Page.captureScreenshot", """{"format":"png"}""")
            .get(10, TimeUnit.SECONDS) as String
        file.writeBytes(Base64.getDecoder().decode(Json.parseToJsonElement(result).jsonObject.getValue("data").jsonPrimitive.content))
    }

    // Dispatches a mouse event to the page through DevTools.
    // shift sets the Shift modifier (Input modifier bit 3).
    fun mouse(type: String, x: Double, y: Double, pressed: Boolean = false, clicks: Int = 0, shift: Boolean = false) {
        // Presses, releases and clicks name the left button; only a plain move reports none.
        val button = if (pressed || type != "mouseMoved") "left" else "none"
        val buttons = if (pressed) 1 else 0
        val modifiers = if (shift) 8 else 0
        browser.devToolsClient
            .executeDevToolsMethod(
                "Input.dispatchMouseEvent",
                """{"type":"$type","x":$x,"y":$y,"button":"$button","buttons":$buttons,"clickCount":$clicks,"modifiers":$modifiers}""",
            )
            .get(5, TimeUnit.SECONDS)
    }

    // Streams the page as JPEG frames.
    fun startScreencast(onFrame: (ByteArray) -> Unit) {
        val client = browser.devToolsClient
        client.addEventListener { method, json ->
            if (method != "Page.screencastFrame") return@addEventListener
            val frame = Json.parseToJsonElement(json).jsonObject
            // Every frame has to be acked or the stream stops.
            client.executeDevToolsMethod("Page.screencastFrameAck", """{"sessionId":${frame.getValue("sessionId")}}""")
            onFrame(Base64.getDecoder().decode(frame.getValue("data").jsonPrimitive.content))
        }
        client.executeDevToolsMethod("Page.startScreencast", """{"format":"jpeg","quality":88,"everyNthFrame":1}""")
    }

    fun takeFocus() = browser.setFocus(true)

    fun releaseFocus() = browser.setFocus(false)

    fun close() {
        Chromium.views.remove(browser)
        browser.close(true)
        server.close()
    }

    // Called with every message the page posts.
    internal fun received(json: String) {
        if (System.getProperty("riffalong.debug") != null) println("MESSAGE ${json.take(160)}")
        // Text that is not a JSON object matches no type here but is still passed to onMessage.
        val message = runCatching { Json.parseToJsonElement(json) as JsonObject }.getOrNull()
        when ((message?.get("type") as? JsonPrimitive)?.content) {
            "__result" -> {
                (message?.get("id") as? JsonPrimitive)?.longOrNull?.let { id ->
                    results[id]?.complete(message["value"]?.toString())
                }
                // Results of evaluate() are not passed on to onMessage.
                return
            }
            "ready" -> pageReady = true
            "rendered" -> nudgeOnWindows()
        }
        onMessage(json)
    }

    // One shared instance per process.
    companion object {
        private var view: ScoreView? = null
        /**
         * The first caller's assets fix the instance; later arguments are ignored.
         */
        fun shared(assets: File): ScoreView = view ?: ScoreView(assets).also { view = it }
        val current: ScoreView? get() = view
    }

    // On Windows, once the page has rendered, shrinks the component by one pixel and a moment
    // later sets it back to its parent's size, so the browser goes through a real resize.
    private var nudged = false

    private fun nudgeOnWindows() {
        if (nudged || !System.getProperty("os.name").startsWith("Windows")) return
        SwingUtilities.invokeLater {
            val w = component.width
            val h = component.height
            // The flag is checked again because several rendered messages can queue before the
            // first runs; a width under 2 leaves it unset so a later render retries.
            if (nudged || w < 2) return@invokeLater
            nudged = true
            component.setSize(w - 1, h)
            Timer(250) {
                // Restores to the parent's current size rather than the old one, falling back to
                // the old size without a parent.
                component.setSize(component.parent?.width ?: w, component.parent?.height ?: h)
            }.apply { isRepeats = false }.start()
        }
    }
}
