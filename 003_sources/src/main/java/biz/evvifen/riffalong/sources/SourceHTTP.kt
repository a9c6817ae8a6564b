package biz.evvifen.riffalong.sources

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object SourceHTTP {
    private val json = Json { ignoreUnknownKeys = true }

    /** A normalized endpoint, or null if `text` isn't a plausible URL.
     *  Without a scheme, `http://` is assumed for local-network hosts and
     *  `https://` otherwise. */
    fun normalize(text: String): HttpUrl? {
        // Trailing slashes go before the checks, so "nas.local/" and "nas.local" give the same
        // endpoint.
        val value = text.trim().trimEnd('/')
        if (value.isEmpty() || " " in value) return null
        val hasScheme = "://" in value
        val candidate = if (hasScheme) value
        else {
            val host = value.split('/').firstOrNull { it.isNotEmpty() } ?: value
            "${if (isLocal(host)) "http" else "https"}://$value"
        }
        return candidate.toHttpUrlOrNull()
    }

    fun isLocal(hostAndPort: String): Boolean {
        val host = hostAndPort.split(':').firstOrNull { it.isNotEmpty() }?.lowercase() ?: ""
        if (host == "localhost" || host.endsWith(".local")) return true
        // An empty host also has no dot and counts as local.
        if (!host.contains(".")) return true  // a single-label name
        // Only four numeric labels are read as IPv4; the ranges are 10/8, 127/8, 192.168/16 and
        // 172.16–172.31.
        val parts = host.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
            parts[0] == 127 ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 172 && parts[1] in 16..31)
    }

    /** A URL with `path` appended and `query` set (values percent-encoded, sorted
     *  by key). */
    fun url(base: HttpUrl, path: String, query: Map<String, String> = emptyMap()): HttpUrl =
        base.newBuilder().apply {
            // Empty segments are dropped, so "/a//b/" appends "a" and "b".
            path.split('/').filter { it.isNotEmpty() }.forEach { addPathSegment(it) }
            // Sorting by key makes the same map always produce the same URL.
            query.toSortedMap().forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()

    suspend fun json(
        request: Request,
        http: OkHttpClient,
        timeout: Duration = 20.toDuration(DurationUnit.SECONDS),
    ): JsonElement {
        val data = data(request, http, timeout)
        // Undecodable JSON becomes UnexpectedResponse instead of a parsing exception.
        return try {
            json.parseToJsonElement(data.decodeToString())
        } catch (_: SerializationException) {
            throw SourceError.UnexpectedResponse()
        } catch (_: IllegalArgumentException) {
            throw SourceError.UnexpectedResponse()
        }
    }

    suspend fun data(
        request: Request,
        http: OkHttpClient,
        timeout: Duration = 20.toDuration(DurationUnit.SECONDS),
    ): ByteArray =
        execute(http.withIdleTimeout(timeout), request) { response ->
            when (response.code) {
                // This is checked before the range test, so 401 and 403 map to SignInFailed, not
                // Server.
                401, 403 -> throw SourceError.SignInFailed()
                !in 200..299 -> throw SourceError.Server(response.code)
                else -> try {
                    // A body read that fails midway is reported like a failed connection.
                    response.body.bytes()
                } catch (e: IOException) {
                    throw SourceError.Unreachable(host(request), e)
                }
            }
        }

    /** Runs `request`, cancelling the in-flight call if the awaiting coroutine is
     *  cancelled. `read` runs with the response on OkHttp's callback thread, and
     *  the response is closed afterwards. */
    suspend fun <T> execute(http: OkHttpClient, request: Request, read: (Response) -> T): T {
        val call = http.newCall(request)
        // The call exists before suspending, so the cancellation handler can cancel it even before
        // enqueue.
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    cont.resumeWithException(SourceError.Unreachable(host(request), e))
                // runCatching hands errors thrown by `read` to the awaiting coroutine instead of
                // the callback thread.
                override fun onResponse(call: Call, response: Response) =
                    cont.resumeWith(runCatching { response.use(read) })
            })
        }
    }

    fun host(request: Request): String = request.url.host

    /** Sets the connect, read and write timeouts to `timeout`. A client already
     *  using it for all three returns unchanged. */
    fun OkHttpClient.withIdleTimeout(timeout: Duration): OkHttpClient {
        // 20 seconds compares as 20000 ms; reusing `this` avoids building a client per request.
        val milliseconds = timeout.inWholeMilliseconds
        if (connectTimeoutMillis.toLong() == milliseconds &&
            readTimeoutMillis.toLong() == milliseconds &&
            writeTimeoutMillis.toLong() == milliseconds
        ) {
            return this
        }
        return newBuilder()
            .connectTimeout(milliseconds, TimeUnit.MILLISECONDS)
            .readTimeout(milliseconds, TimeUnit.MILLISECONDS)
            .writeTimeout(milliseconds, TimeUnit.MILLISECONDS)
            .build()
    }

    /** A filesystem-safe name: the characters / \ : ? % * | " < > become '-',
     *  leading/trailing spaces and tabs are trimmed. Empty after trimming falls
     *  back to "track". Capped at 80 chars, never splitting a surrogate pair. */
    fun safeFileName(title: String): String {
        val cleaned = title.map { ch -> if (ch in "/\\:?%*|\"<>") '-' else ch }
            .joinToString("").trim(' ', '\t')
        if (cleaned.isEmpty()) return "track"
        // If char 79 is a high surrogate, cutting at 80 would orphan it, so the cut moves to 79.
        val end = if (cleaned.length > 80 && Character.isHighSurrogate(cleaned[79])) 79
        else minOf(80, cleaned.length)
        return cleaned.substring(0, end)
    }
}
