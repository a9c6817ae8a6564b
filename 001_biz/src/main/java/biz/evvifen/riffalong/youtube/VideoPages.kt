/*
 * Lazily starts a JDK HttpServer on a free loopback port and answers /video/<id> with an HTML page
 * that loads the YouTube IFrame API for that ID. The page posts player events, plus a time tick
 * every 100 ms, to the host through window.cefQuery as JSON messages with a type field. It also
 * defines seek, play, pause and setRate for scripts run in the page.
 */
package biz.evvifen.riffalong.youtube

import biz.evvifen.riffalong.theme.RiffTheme
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Serves the player's host page from a small HTTP server bound to `127.0.0.1`.
 */
object VideoPages {

    private val server: HttpServer by lazy {
        // Port 0 asks the OS for any free port, which is read back later through
        // server.address.port, and the second 0 requests the default backlog.
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server ->
            server.createContext("/video/") { exchange ->
                val id = exchange.requestURI.path.removePrefix("/video/")
                    .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                // The ID was filtered to letters, digits, '-' and '_' before it goes into the
                // page's script, so a request for /video/ab'c yields abc. The origin names
                // localhost, matching the host that url builds.
                val page = page(id, "http://localhost:${server.address.port}")
                val bytes = page.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.responseHeaders.add("Referrer-Policy", "strict-origin-when-cross-origin")
                // The length is the UTF-8 byte count, not the string length, so a non-ASCII theme
                // colour or ID still matches the body written next.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
        }
    }

    /**
     * The videoID is inserted as given, since the handler does the filtering. Reading server here
     * is what starts it on first use.
     */
    fun url(videoID: String): String = "http://localhost:${server.address.port}/video/$videoID"

    /**
     * The riffalong.youtube system property can replace the API host. riffalong.silent, set to any
     * value, adds mute to the player vars. The background falls back to #000 when the theme has no
     * ground colour.
     */
    private fun page(videoID: String, origin: String) =
        """
        <!doctype html>
        <html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>html, body { margin: 0; height: 100%; overflow: hidden; background: ${RiffTheme.current.hex["ground"] ?: "#000"}; } #player { position: absolute; inset: 0; }</style>
        </head><body>
        <div id="player"></div>
        <script src="${System.getProperty("riffalong.youtube") ?: "https://www.youtube.com"}/iframe_api"></script>
        <script>
          var player;
          function post(m) { window.cefQuery({ request: JSON.stringify(m) }); }
          function fit() { var p = document.getElementById('player'); if (p) { p.style.width = innerWidth + 'px'; p.style.height = innerHeight + 'px'; } }
          window.addEventListener('resize', fit);
          function onYouTubeIframeAPIReady() {
            player = new YT.Player('player', {
              width: '100%', height: '100%', videoId: '$videoID',
              playerVars: { playsinline: 1, rel: 0, origin: '$origin'${if (System.getProperty("riffalong.silent") != null) ", mute: 1" else ""} },
              events: {
                onReady: function () { fit(); post({ type: 'ready', rates: player.getAvailablePlaybackRates(), duration: player.getDuration() }); },
                onStateChange: function (e) { post({ type: 'state', state: e.data, time: player.getCurrentTime() }); },
                onPlaybackRateChange: function (e) { post({ type: 'rate', rate: e.data }); },
                onError: function (e) { post({ type: 'error', code: e.data }); }
              }
            });
            setInterval(function () {
              if (player && player.getCurrentTime) {
                post({ type: 'time', time: player.getCurrentTime(), playing: player.getPlayerState() === 1 });
              }
            }, 100);
          }
          function seek(t) { if (player && player.seekTo) player.seekTo(t, true); }
          function play() { if (player && player.playVideo) player.playVideo(); }
          function pause() { if (player && player.pauseVideo) player.pauseVideo(); }
          function setRate(r) { if (player && player.setPlaybackRate) player.setPlaybackRate(r); }
        </script>
        </body></html>
        """.trimIndent()
}
