package biz.evvifen.riffalong

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's backend as the tests need it, on a loopback port: sign-in by e-mailed code (the codes
 * are kept here for the test to read), me, sign-out, Pro on sale but not held, and the one account's
 * devices. Started once per test JVM, before the app reads `riffalong.api`.
 */
internal object TestBackend {
    val codes = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val devices = CopyOnWriteArrayList<JsonObject>()
    /** Every request as "METHOD path [bearer]". */
    val seen = CopyOnWriteArrayList<String>()

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                seen += "${ex.requestMethod} ${ex.requestURI.path} ${bearer ?: ""}".trim()
                val body = ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
                val email = body["email"]?.jsonPrimitive?.content
                val (status, reply) = when (ex.requestURI.path) {
                    "/v1/auth/email/start" -> { codes[email!!] = (100000 + codes.size).toString(); 200 to "{}" }
                    "/v1/auth/email/verify" ->
                        if (codes[email] == body["code"]?.jsonPrimitive?.content) {
                            val token = "token-${tokens.size}"
                            tokens[token] = email!!
                            200 to """{"token":"$token","account":{"id":"a1","email":"$email"},"created":true}"""
                        } else 401 to """{"error":"that code isn't right"}"""
                    "/v1/me" -> tokens[bearer]?.let { 200 to """{"account":{"id":"a1","email":"$it"},"experiments":{},"pro":{"active":false}}""" }
                        ?: (401 to "{}")
                    "/v1/auth/sign-out" -> { tokens.remove(bearer); 200 to "{}" }
                    "/v1/devices" -> {
                        if (ex.requestMethod == "PUT") {
                            devices.removeAll { it["node_id"] == body["node_id"] }
                            devices += body
                        }
                        200 to """{"devices":${JsonArray(devices)}}"""
                    }
                    // On sale: the plans answer.
                    "/v1/subscriptions/stripe/plans" -> 200 to """{"plans":[{"id":"m","amount":499,"currency":"usd","period":"month"}]}"""
                    else -> 404 to "{}"
                }
                val bytes = reply.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun start() {
        System.setProperty("riffalong.api", "http://127.0.0.1:${server.address.port}")
    }
}
