/*
 * A local fake HTTP server plus shared fixtures for the source client tests. Each request is
 * captured as a Seen, appended to `seen` and then passed to the test's handler, whose Reply is
 * written back as JSON-typed content. Because the handler runs on server threads while the test
 * thread reads `seen`, the list is a concurrent copy-on-write list. A handler that throws becomes
 * a 500 with the exception text, and a Reply whose declared length exceeds its body ends in a
 * dropped connection. `testInfo`, `testHttp`, `md5Hex` and `audioBytes` are the values the fakes
 * check requests against.
 */
package biz.evvifen.riffalong.sources

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient

/** One request as the fake server saw it. */
class Seen(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
) {
    /**
     * Lowercases the name because the server stores every header key lowercased, so lookups ignore
     * case.
     */
    fun header(name: String): String? = headers[name.lowercase()]
}

/** What the fake answers; [declaredLength] longer than [body] cuts the reply short. */
class Reply(val status: Int, val body: ByteArray = ByteArray(0), val declaredLength: Long = body.size.toLong()) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) = Reply(status, element.toString().toByteArray())
        /**
         * Parses the text first, so malformed JSON throws here; inside a handler that becomes the
         * fake's 500 reply.
         */
        fun json(text: String, status: Int = 200) = json(Json.parseToJsonElement(text), status)
    }
}

/** A local HTTP server on 127.0.0.1 whose every answer is computed by [handle]. */
class FakeServer(private val handle: (Seen) -> Reply) : AutoCloseable {
    /**
     * A cached pool lets a handler block, as the cancellation test's does on a latch, without
     * holding up other requests.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Port 0 asks the OS for a free port, which `address` reads back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val seen = CopyOnWriteArrayList<Seen>()
    val address: String get() = "127.0.0.1:${server.address.port}"
    val base: String get() = "http://$address"

    init {
        server.executor = pool
        server.createContext("/") { exchange ->
            try {
                // Splits the raw query into decoded pairs; padding with "" lets a bare key map to
                // an empty value, so "a=1&b" gives {a=1, b=}. A repeated key keeps its last value.
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                    .associate { pair ->
                        val (k, v) = (pair.split('=', limit = 2) + "").take(2)
                        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                    }
                // Only the first value of each header is kept.
                val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
                val request = Seen(
                    exchange.requestMethod, exchange.requestURI.path, query, headers,
                    exchange.requestBody.readBytes().decodeToString(),
                )
                // Recorded before the handler runs, so even requests the handler fails on show up
                // in `seen`.
                seen += request
                val reply = try {
                    handle(request)
                } catch (e: Exception) {
                    Reply(500, "fake failed: $e".toByteArray())
                }
                exchange.responseHeaders.add("Content-Type", "application/json")
                // HttpServer takes -1 to mean no body; any other declared length is sent as a
                // fixed Content-Length, and writing fewer bytes than declared makes the close
                // below fail.
                exchange.sendResponseHeaders(reply.status, if (reply.declaredLength == 0L) -1 else reply.declaredLength)
                exchange.responseBody.write(reply.body)
            } finally {
                runCatching { exchange.close() } // a short reply fails here, dropping the connection
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
        // Interrupts any handler still waiting, so a blocked fake doesn't outlive its test.
        pool.shutdownNow()
    }
}

/**
 * The device name uses a curly apostrophe, while the Jellyfin fake accepts only "Kitchen's Mac"
 * with a plain one, so that test passes only if the client sends the plain form.
 */
val testInfo = ClientInfo(deviceId = "dev-1", deviceName = "Kitchen\u2019s Mac", clientVersion = "2.0")

val testHttp: OkHttpClient = OkHttpClient()

/**
 * Lowercase hex, two digits per byte, in the form the Subsonic fake compares tokens against.
 */
fun md5Hex(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Bytes that differ by track, large enough to arrive in several chunks. */
fun audioBytes(id: String): ByteArray = ByteArray(200_000) { (it * 31 + id.hashCode()).toByte() }
