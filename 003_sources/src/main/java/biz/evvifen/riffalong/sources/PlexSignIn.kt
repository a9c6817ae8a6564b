package biz.evvifen.riffalong.sources

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plex plex.tv sign-in: a pin handshake, discovering the account's servers, and racing their
 * addresses to find one reachable from this device.
 */
class PlexSignIn(
    private val info: ClientInfo,
    private val http: OkHttpClient,
    private val plexTv: okhttp3.HttpUrl,
) {

    constructor(info: ClientInfo, http: OkHttpClient = MusicSources.http) : this(info, http, PLEX_TV)

    data class Pin(val id: Long, val code: String, val authUrl: okhttp3.HttpUrl)

    data class Server(
        val id: String,
        val name: String,
        val accessToken: String,
        val addresses: List<okhttp3.HttpUrl>,
    ) {
        // Leaves out the access token.
        override fun toString(): String = "Server(id=$id, name=$name, addresses=$addresses)"
    }

    internal var pollInterval: Duration = 2.seconds

    /** Open a pin. Send the user to [Pin.authUrl], then [waitForToken] on it. */
    suspend fun start(): Pin {
        val request = Request.Builder()
            .url(SourceHTTP.url(plexTv, "api/v2/pins", mapOf("strong" to "true")))
            .headers(PlexClient.headers(info).toHeaders())
            .post(ByteArray(0).toRequestBody())
            .build()

        val pin = SourceHTTP.json(request, http).asObject() ?: throw SourceError.UnexpectedResponse()
        val id = pin.integer("id") ?: throw SourceError.UnexpectedResponse()
        val code = pin.string("code") ?: throw SourceError.UnexpectedResponse()
        return Pin(id = id, code = code, authUrl = authUrl(code, info))
    }

    /** The account token once the user signs in, or null while they haven't. */
    suspend fun token(pin: Pin): String? {
        val request = Request.Builder()
            .url(SourceHTTP.url(plexTv, "api/v2/pins/${pin.id}"))
            .headers(PlexClient.headers(info).toHeaders())
            .build()

        val token = SourceHTTP.json(request, http).asObject()?.string("authToken")
        // An empty authToken means the pin is not approved yet.
        return token?.takeIf { it.isNotEmpty() }
    }

    /** Poll until the user approves the pin, then return the account token. */
    suspend fun waitForToken(pin: Pin): String {
        while (true) {
            // There is no attempt limit; the loop ends only on a token, an error from token, or
            // cancellation.
            currentCoroutineContext().ensureActive()
            token(pin)?.let { return it }
            delay(pollInterval)
        }
    }

    /** The servers on the signed-in account. */
    suspend fun servers(accountToken: String): List<Server> {
        val request = Request.Builder()
            .url(SourceHTTP.url(plexTv, "api/v2/resources", mapOf("includeHttps" to "1", "includeRelay" to "1")))
            .headers(PlexClient.headers(info).toHeaders())
            .header("X-Plex-Token", accountToken)
            .build()

        val json = SourceHTTP.json(request, http)
        val resources = json as? JsonArray ?: throw SourceError.UnexpectedResponse()
        return servers(resources.objects())
    }

    /**
     * Probe every address in parallel and return a [SourceAccount] to a reachable one, or throw
     * [SourceError.Unreachable]. The first address, in order, that answers within [timeout] wins, so a
     * local URL beats a remote one when the device is home and the remote beats nothing when it isn't.
     * The other addresses come back as [SourceAccount.alternateUrls] to fail over to later.
     */
    suspend fun connect(server: Server, timeout: Duration = 6.seconds): SourceAccount {
        // awaitAll keeps the results in address order and waits for every probe, so the winner is
        // the earliest ranked address that answered, not the fastest one, and this takes as long
        // as the slowest probe up to timeout.
        val answered = coroutineScope {
            server.addresses.map { address ->
                async {
                    try {
                        PlexClient.connect(address.toString(), server.accessToken, info, http, timeout)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling connect cancels the probes instead of
                        // counting them as unreachable.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
            }.awaitAll()
        }

        // best always points at a non-null entry when it is not negative.
        val best = answered.indexOfFirst { it != null }
        if (best < 0) throw SourceError.Unreachable(server.name)

        val account = answered[best]!!
        val name = SourceAccount.friendlyName(server.name, SourceKind.PLEX, account.baseUrl.host)
        // The remaining addresses keep their ranked order.
        val fallbacks = server.addresses.filterIndexed { index, _ -> index != best }
        return account.copy(name = name, alternateUrls = fallbacks)
    }

    companion object {
        val PLEX_TV = (System.getProperty("riffalong.plextv") ?: "https://plex.tv").toHttpUrl()

        fun authUrl(code: String, info: ClientInfo): okhttp3.HttpUrl {
            val query = listOf(
                "clientID" to info.deviceId,
                "code" to code,
                "context[device][product]" to info.clientName,
            ).joinToString("&") { (name, value) -> "${encode(name)}=${encode(value)}" }
            // The query is already encoded, so it goes into the fragment after a "?" unchanged.
            return (System.getProperty("riffalong.plextv")?.let { "$it/auth" } ?: "https://app.plex.tv/auth").toHttpUrl().newBuilder().encodedFragment("?$query").build()
        }

        /**
         * URLEncoder writes a space as "+", so "a b" becomes "a%20b"; brackets become %5B and %5D.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /** Pick the account's servers out of its resource list, best addresses first. */
        fun servers(resources: List<JsonObject>): List<Server> =
            resources.mapNotNull { resource ->
                val provides = resource.string("provides") ?: ""
                // A missing provides becomes "", which splits to [""], so the resource is skipped.
                if (!provides.split(',').contains("server")) return@mapNotNull null
                val id = resource.string("clientIdentifier") ?: return@mapNotNull null
                val token = resource.string("accessToken") ?: return@mapNotNull null

                // sortedBy is stable, so equal ranks keep the server's order; entries without a
                // parseable uri are dropped after sorting.
                val addresses = resource.objects("connections")
                    .sortedBy(::rank)
                    .mapNotNull { it.string("uri")?.toHttpUrlOrNull() }

                Server(id = id, name = resource.string("name") ?: "Plex", accessToken = token, addresses = addresses)
            }

        // local first, remote second, relay last.
        private fun rank(connection: JsonObject): Int = when {
            // Relay is checked first, so a connection flagged both relay and local ranks last.
            connection.bool("relay") == true -> 2
            connection.bool("local") == true -> 0
            else -> 1
        }
    }
}
