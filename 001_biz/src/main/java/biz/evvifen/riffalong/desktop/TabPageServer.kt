/*
 * Serves a local notation page from an HTTP server on loopback, with every request path under a
 * random prefix. A request maps to one of four things: a bundled classpath resource for the editor
 * script or style, tabplayer.js rewritten to publish its API object on window, index.html with a
 * theme and message-bridge shim injected, or a plain file under the tabplayer directory. The
 * server starts during construction, callers open `url`, and close stops the server.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.theme.RiffTheme
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import com.sun.net.httpserver.HttpServer

/** Serves the vendored alphaTab notation page over loopback. */
internal class TabPageServer(
    private val assets: File,
) : AutoCloseable {
    /**
     * Unguessable path prefix, so a request outside it matches no context.
     */
    private val token = UUID.randomUUID().toString()
    /**
     * Port 0 lets the OS pick a free port, which `url` reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        // Canonical, so the prefix check below compares resolved paths.
        val root = File(assets, "tabplayer").canonicalFile
        server.createContext("/$token/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/$token/")
            // A path such as "../x" canonicalizes outside root and fails the prefix check, and a
            // missing editor resource gives null; either way the result is 404.
            val bytes = when (path) {
                "editor.js", "editor.css" -> javaClass.getResourceAsStream("/score/$path")?.use { it.readBytes() }
                "tabplayer.js" -> File(root, path).readText()
                    .replace(API, "const api = window.RiffalongAlphaTab = new alphaTab.AlphaTabApi(")
                    .toByteArray()
                "index.html" -> page(root)
                else -> File(root, path).canonicalFile
                    .takeIf { it.path.startsWith(root.path + File.separator) && it.isFile }
                    ?.readBytes()
            }
            // A length of -1 means no response body.
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", contentType(path))
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            // Also runs for 404s, where no body stream was opened.
            exchange.close()
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/$token/index.html"

    /**
     * The shim exposes the theme values and a webkit-style postMessage that forwards JSON text to
     * cefQuery and ignores the reply.
     */
    private fun page(root: File): ByteArray {
        val shim = """
            <script>
              window.GUITARAOKE_THEME = ${RiffTheme.current.webValues};
              window.webkit = { messageHandlers: { guitaraoke: {
                postMessage: function (message) {
                  window.cefQuery({ request: JSON.stringify(message), persistent: false, onSuccess: function () {}, onFailure: function () {} });
                }
              } } };
            </script>
            <link rel="stylesheet" href="editor.css">
        """.trimIndent()
        // editor.js is added only if the exact tabplayer.js tag text is present.
        return File(root, "index.html").readText()
            // Insert the shim ahead of the page's first script.
            .replaceFirst("<script", "$shim\n  <script")
            .replace("<script src=\"tabplayer.js\"></script>",
                "<script src=\"tabplayer.js\"></script>\n  <script src=\"editor.js\"></script>")
            .toByteArray()
    }

    /**
     * Chosen by extension, so "f.woff2" gives font/woff2, and a path without a dot is compared
     * whole and falls to octet-stream.
     */
    private fun contentType(path: String): String =
        when (path.substringAfterLast('.')) {
            "css" -> "text/css"
            "js" -> "text/javascript"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "otf" -> "font/otf"
            "html" -> "text/html; charset=utf-8"
            else -> "application/octet-stream"
        }

    override fun close() = server.stop(0)

    private companion object {
        // If this exact text is absent, tabplayer.js is served unchanged.
        const val API = "const api = new alphaTab.AlphaTabApi("
    }
}
