package org.cef

import org.cef.browser.CefBrowser

/**
 * [CefClient] that ignores `onGotFocus` notifications arriving while a previous
 * one is still being handled.
 */
class SteadyFocusClient private constructor() : CefClient() {

    /**
     * Set while [onGotFocus] is being handled, so that reentrant calls are dropped.
     */
    private var answering = false

    /**
     * Number of reentrant [onGotFocus] calls that have been dropped.
     */
    var echoes: Int = 0
        private set

    override fun onGotFocus(browser: CefBrowser?) {
        if (answering) {
            echoes++
            return
        }
        answering = true
        try {
            super.onGotFocus(browser)
        } finally {
            // Reset in finally so a throwing handler does not leave the flag set, which would
            // count every later focus event as an echo.
            answering = false
        }
    }

    companion object {
        /**
         * Creates a client and registers it in the app's private `clients_` set
         * through reflection.
         */
        fun create(app: CefApp): SteadyFocusClient {
            app.createClient().dispose()
            val client = SteadyFocusClient()
            val clientsField = CefApp::class.java.getDeclaredField("clients_").apply {
                isAccessible = true
            }
            // Adds under the app's monitor so the add cannot interleave with other code locking
            // the app.
            synchronized(app) {
                val clients = clientsField.get(app)
                @Suppress("UNCHECKED_CAST")
                (clients as MutableSet<CefClient>).add(client)
            }
            return client
        }
    }
}
