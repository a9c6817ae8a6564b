/*
 * Checks the account, Pro and quota stores against TestBackend's loopback server, each test on a
 * fresh data folder and preferences node from TestApp.start. The first test signs in by code,
 * checks Pro and signs out, reading the stored token through TestSecrets. The second has two
 * SecureStore instances share one secrets file, then spends the free song quota.
 */
package biz.evvifen.riffalong.account

import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.TestBackend
import biz.evvifen.riffalong.desktop.TestSecrets
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.pro.SongQuota
import biz.evvifen.riffalong.security.SecureStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Sign-in, Pro and the song quota against a backend in the test that answers the app's requests. */
class AccountTest {
    @TempDir lateinit var dir: File

    /**
     * JUnit makes a new instance for each test, so this runs before that test's TestApp.start and
     * riffalong.api is set first; the lazy server starts on the first call only, and later calls
     * just set the property again.
     */
    init { TestBackend.start() }

    @Test
    fun `signing in by e-mailed code keeps the token, Pro stays unpaid, signing out forgets it`() = runBlocking {
        val app = TestApp.start(File(dir, "data"))
        AccountStore.sendCode("ann@example.com")
        // Backend codes are 100000 plus the number already issued, so 000000 never matches and
        // verify gets a 401, which the test expects as Api.Failure.Server.
        assertThrows(Api.Failure.Server::class.java) { runBlocking { AccountStore.verify("ann@example.com", "000000") } }
        assertFalse(AccountStore.isSignedIn)
        AccountStore.verify("ann@example.com", TestBackend.codes.getValue("ann@example.com"))
        assertTrue(AccountStore.isSignedIn)
        assertEquals("ann@example.com", AccountStore.account.value?.email)
        val token = AccountStore.sessionToken!!
        val secrets = TestSecrets(File(app.context.filesDir, "secure.secrets.test"))
        assertEquals(token, secrets.get("session.token"))

        // The backend answers me with pro active false and lists one plan, so Pro is on sale but
        // unpaid, and a refused allow raises the paywall with the reason asked.
        assertTrue(ProStore.refresh())
        assertTrue(ProStore.onSale.value)
        assertFalse(ProStore.paid)
        assertFalse(ProStore.isPro.value)
        assertFalse(ProStore.allow(ProReason.Speed))
        assertEquals(ProReason.Speed, ProStore.paywall.value)

        AccountStore.signOut()
        // TestBackend logs each request as method, path and bearer, so this shows sign-out was
        // sent with the old token.
        assertTrue("POST /v1/auth/sign-out $token" in TestBackend.seen)
        assertFalse(AccountStore.isSignedIn)
        // A second TestSecrets is opened so the check starts from the file as sign-out left it.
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
        // The second store's write and removal must leave the first store's key in the file.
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
