// The plumbing every stand-in shares: a loopback HttpServer whose answers a handler computes from
// the request, JSON and HTML replies, and files served with byte ranges (for players that seek).
package biz.evvifen.riffalong.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** One request as a stand-in reads it. */
class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    /** Decoded; a "+" in a path is itself, in a query or form a space. */
    val path: String = exchange.requestURI.rawPath.split('/').joinToString("/") { decode(it.replace("+", "%2B")) }

    /** The query's parameters, decoded; a repeated name keeps its first value. */
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .map { (it.split('=', limit = 2) + "").let { (k, v) -> decode(k) to decode(v) } }
        .reversed().toMap()

    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The body as a JSON object, or a 400. */
    fun json(): JsonObject = runCatching { Json.parseToJsonElement(body).jsonObject }
        .getOrElse { throw Refusal(400, "the body isn't a JSON object") }

    /** The body as an HTML form. */
    fun form(): Map<String, String> = body.split('&').filter { it.isNotEmpty() }
        .associate { (it.split('=', limit = 2) + "").let { (k, v) -> decode(k) to decode(v) } }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
}

/** An answer, written to the exchange once computed. */
fun interface Answer {
    fun send(exchange: HttpExchange)
}

/** A request the stand-in turns down with [status]; the message goes back as `{"error": ...}`. */
class Refusal(val status: Int, message: String) : Exception(message)

fun bytes(data: ByteArray, type: String, status: Int = 200) = Answer { exchange ->
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
    exchange.responseBody.write(data)
}

fun json(element: JsonElement, status: Int = 200) =
    bytes(element.toString().encodeToByteArray(), "application/json", status)

fun html(title: String, body: String, status: Int = 200) = bytes(
    """<!doctype html><html><head><meta charset="utf-8"><title>${escape(title)}</title></head>
    |<body style="font: 16px sans-serif; margin: 2em"><h1>${escape(title)}</h1>$body</body></html>""".trimMargin()
        .encodeToByteArray(),
    "text/html; charset=utf-8", status,
)

fun escape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The file itself, or the part of it a `Range: bytes=a-b` header asks for. */
fun file(call: Call, file: File, type: String = contentType(file)) = Answer { exchange ->
    val size = file.length()
    val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(call.header("Range").orEmpty())
    var (first, last) = 0L to size - 1
    if (range != null) {
        val (from, to) = range.destructured
        // "bytes=-500" asks for the last 500 bytes.
        if (from.isEmpty()) first = maxOf(0L, size - (to.toLongOrNull() ?: 0L))
        else {
            first = from.toLong()
            last = minOf(last, to.toLongOrNull() ?: last)
        }
    }
    exchange.responseHeaders.add("Content-Type", type)
    exchange.responseHeaders.add("Accept-Ranges", "bytes")
    if (first > last || first >= size) {
        exchange.responseHeaders.add("Content-Range", "bytes */$size")
        exchange.sendResponseHeaders(416, -1)
        return@Answer
    }
    if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$size")
    exchange.sendResponseHeaders(if (range != null) 206 else 200, last - first + 1)
    file.inputStream().use { input ->
        input.skipNBytes(first)
        var left = last - first + 1
        val buffer = ByteArray(64 * 1024)
        while (left > 0) {
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (n < 0) break
            exchange.responseBody.write(buffer, 0, n)
            left -= n
        }
    }
}

fun contentType(file: File): String = when (file.extension.lowercase()) {
    "mp3" -> "audio/mpeg"
    "flac" -> "audio/flac"
    "ogg", "oga", "opus" -> "audio/ogg"
    "m4a", "mp4", "aac" -> "audio/mp4"
    "wav" -> "audio/wav"
    "aif", "aiff" -> "audio/aiff"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    else -> "application/octet-stream"
}

/**
 * Starts a server on 127.0.0.1:[port] whose every answer [handle] computes. A [Refusal] becomes
 * its status with `{"error": message}`; any other failure a 500 that says what went wrong.
 */
fun serve(port: Int, handle: (Call) -> Answer): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try {
                val answer = try {
                    handle(Call(exchange))
                } catch (refused: Refusal) {
                    json(buildJsonObject { put("error", refused.message) }, refused.status)
                } catch (@Suppress("TooGenericExceptionCaught") failed: Exception) {
                    json(buildJsonObject { put("error", "stand-in failed: $failed") }, 500)
                }
                answer.send(exchange)
            } finally {
                // A client that hangs up mid-download makes this throw; nothing is left to do.
                runCatching { exchange.close() }
            }
        }
        start()
    }

/** A string field, or null when it's missing, null or not a primitive. */
fun JsonObject.str(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content

fun JsonObject.num(key: String): Double? = (get(key) as? JsonPrimitive)?.content?.toDoubleOrNull()

/** [key]'s string field, or a 400 naming it. */
fun JsonObject.need(key: String): String = str(key) ?: throw Refusal(400, "$key is missing")

/** Letters and digits only, lowercased: "AC/DC" and "ac dc" read the same. */
fun plain(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }

/** The words of [text], lowercased. */
fun words(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
