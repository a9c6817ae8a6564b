package biz.evvifen.riffalong.account

import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.desktop.TestSecrets
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.pro.SongQuota
import biz.evvifen.riffalong.security.SecureStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Sign-in, Pro and the song quota against a backend in the test that answers the app's requests. */
class AccountTest {
    @TempDir lateinit var dir: File

    companion object {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        /** E-mailed codes by address, issued tokens, and every request as "METHOD path [bearer]". */
        private val codes = HashMap<String, String>()
        private val tokens = HashMap<String, String>()
        private val seen = CopyOnWriteArrayList<String>()

        @BeforeAll @JvmStatic fun start() {
            server.createContext("/") { ex ->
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
                    // On sale: the plans answer.
                    "/v1/subscriptions/stripe/plans" -> 200 to """{"plans":[{"id":"m","amount":499,"currency":"usd","period":"month"}]}"""
                    else -> 404 to "{}"
                }
                val bytes = reply.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            System.setProperty("riffalong.api", "http://127.0.0.1:${server.address.port}")
        }

        @AfterAll @JvmStatic fun stop() = server.stop(0)
    }

    @Test
    fun `signing in by e-mailed code keeps the token, Pro stays unpaid, signing out forgets it`() = runBlocking {
        val app = TestApp.start(File(dir, "data"))
        AccountStore.sendCode("ann@example.com")
        assertThrows(Api.Failure.Server::class.java) { runBlocking { AccountStore.verify("ann@example.com", "000000") } }
        assertFalse(AccountStore.isSignedIn)
        AccountStore.verify("ann@example.com", codes.getValue("ann@example.com"))
        assertTrue(AccountStore.isSignedIn)
        assertEquals("ann@example.com", AccountStore.account.value?.email)
        val token = AccountStore.sessionToken!!
        val secrets = TestSecrets(File(app.context.filesDir, "secure.secrets.test"))
        assertEquals(token, secrets.get("session.token"))

        assertTrue(ProStore.refresh())
        assertTrue(ProStore.onSale.value)
        assertFalse(ProStore.paid)
        assertFalse(ProStore.isPro.value)
        assertFalse(ProStore.allow(ProReason.Speed))
        assertEquals(ProReason.Speed, ProStore.paywall.value)

        AccountStore.signOut()
        assertTrue("POST /v1/auth/sign-out $token" in seen)
        assertFalse(AccountStore.isSignedIn)
        assertNull(TestSecrets(File(app.context.filesDir, "secure.secrets.test")).get("session.token"))
    }

    @Test
    fun `a secret written by one service keeps the other's, and the free plan takes three songs a month`() = runBlocking {
        val app = TestApp.start(File(dir, "data"))
        // Library sync's key and the account's token, each through its own store over one file,
        // both open before either writes.
        val sync = SecureStore(app.context)
        val account = SecureStore(app.context)
        assertNull(sync.get("sync.secretKey") ?: account.get("session.token"))
        sync.set("sync.secretKey", "k")
        account.set("session.token", "t")
        account.remove("session.token")
        assertEquals("k", TestSecrets(File(app.context.filesDir, "secure.secrets.test")).get("sync.secretKey"))

        ProStore.refresh()
        repeat(3) {
            assertTrue(SongQuota.canAdd, "song ${it + 1}")
            SongQuota.recordAdd()
        }
        assertFalse(SongQuota.canAdd)
        assertEquals(0, SongQuota.remaining)
    }
}
