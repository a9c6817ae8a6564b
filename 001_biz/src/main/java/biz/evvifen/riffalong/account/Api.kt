package biz.evvifen.riffalong.account

import biz.evvifen.riffalong.BuildConfig
import biz.evvifen.riffalong.net.Http
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/**
 * The server's API, shared by sign-in and the library.
 */
internal object Api {
    /**
     * Unknown fields in a response are skipped, so new server fields don't break decoding; null
     * properties are left out when encoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** The configured server, or `null` when this build has none. */
    val base: String?
        get() = BuildConfig.API_BASE.trim().trimEnd('/').ifEmpty { null }

    /**
     * Send a request and return the raw response body on success.
     *
     * [body] is sent as JSON. [token] is sent as a bearer credential. A `401` from anywhere
     * but the sign-in path means the stored token has lapsed; it surfaces as
     * [Failure.Unauthorized] so a caller can prompt a sign-in rather than show a bare status
     * code. On the sign-in path it surfaces as [Failure.Server] with the server's message.
     */
    suspend fun send(method: String, path: String, body: String? = null, token: String? = null): String =
        withContext(Dispatchers.IO) {
            val base = base ?: throw Failure.NotConfigured
            // OkHttp rejects a null body for POST, PUT and PATCH, so those get an empty body when
            // none is given.
            val bodyRequest = body
                ?.let { it.toRequestBody("application/json".toMediaType()) }
                ?: if (method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null

            val request = Request.Builder()
                .url("$base$path")
                .method(method, bodyRequest)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()

            // Only transport failures become Unreachable; any status the server returns is handled
            // below.
            val response = try {
                Http.client.newCall(request).execute()
            } catch (_: java.io.IOException) {
                throw Failure.Unreachable
            }

            // The body is read before the status check so an error body can supply the message;
            // use closes the response either way.
            response.use { result ->
                val text = result.body.string()
                when {
                    // A 401 on an /auth/ path means the entered credentials were wrong, not a
                    // lapsed token, so it must be checked before the next case.
                    result.code == 401 && !path.contains("/auth/") -> throw Failure.Unauthorized
                    result.code == 401 -> throw Failure.Server(message(text) ?: "that code isn't right")
                    result.code !in 200..299 -> throw Failure.Server(message(text) ?: "something went wrong")
                    else -> text
                }
            }
        }

    /** Send a structured [json] body. */
    suspend fun send(method: String, path: String, json: JsonElement, token: String? = null): String =
        send(method, path, json.toString(), token)

    /** Pull the server's `{"error": "…"}` message out of a body, when it has one. */
    private fun message(text: String): String? = runCatching {
        // Any parse failure, non-object body or non-primitive error yields null, so the caller's
        // fallback text is shown.
        Json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
    }.getOrNull()

    /** What can go wrong talking to the server, with messages fit to show a person. */
    sealed class Failure(message: String) : IOException(message) {
        object NotConfigured : Failure("Riffalong can't reach its server from this build.")
        object Unreachable : Failure("Couldn't reach Riffalong. Check your connection and try again.")
        object Unauthorized : Failure("Please sign in again.")

        // For example, "code expired" becomes "Code expired."
        class Server(message: String) : Failure(
            message.replaceFirstChar { it.uppercase() } + ".",
        )
    }
}
