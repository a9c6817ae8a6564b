/*
 * Tests SourceStore, which keeps the account list in a JSON file and each account's secret in a
 * SecretStore keyed by the account id as a string. Every test makes fresh stores over the same
 * file and the same MemorySecrets, so what one store writes must be read back by the next. The
 * tests cover round trips, clients for accounts with and without a secret, rename, update and
 * remove, replacing a repeated sign-in, an unreadable file and the fallback to readable names.
 */
package biz.evvifen.riffalong.sources

import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * A map-backed SecretStore whose entries outlive individual stores within a test.
 */
private class MemorySecrets : SecretStore {
    val map = HashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun set(key: String, secret: String) { map[key] = secret }
    override fun remove(key: String) { map.remove(key) }
}

class SourceStoreTest {
    @TempDir
    lateinit var dir: File
    private val secrets = MemorySecrets()
    /**
     * The config directory doesn't exist at first, so the store must create it.
     */
    private val file get() = File(dir, "config/sources.json")
    private fun store() = SourceStore(file, secrets, testInfo, testHttp)

    private val navidrome = SourceAccount(SourceKind.SUBSONIC, "Den", "http://nas.local:4533".toHttpUrl(), "ana", legacyAuth = true)
    private val plex = SourceAccount(
        SourceKind.PLEX, "Attic", "https://10-0-0-5.abc.plex.direct:32400".toHttpUrl(),
        alternateUrls = listOf("https://10.0.0.5:32400".toHttpUrl()),
    )
    private val jellyfin = SourceAccount(SourceKind.JELLYFIN, "Jelly", "https://jf.example.com".toHttpUrl(), "ana", userId = "u1")

    @Test
    fun `accounts and secrets written by one store are read back by the next`() {
        store().apply { add(navidrome, "pw"); add(plex, "plex-tok"); add(jellyfin, "jf-tok") }
        // With jellyfin's secret removed, the reopened store still lists the account but must give
        // it no client.
        secrets.remove(jellyfin.id.toString())

        val reopened = store()
        assertEquals(listOf(navidrome, plex, jellyfin), reopened.accounts.value)
        assertEquals("plex-tok", reopened.secret(plex))
        assertTrue(reopened.client(navidrome) is SubsonicClient)
        assertNull(reopened.client(jellyfin))
        assertEquals(listOf(navidrome.id, plex.id), reopened.clients.map { it.account.id })
        // Only sources.json may remain next to the config, so no temporary file is left behind.
        assertEquals(listOf("sources.json"), file.parentFile.list()!!.toList())
    }

    @Test
    fun `rename, update and remove are kept across stores`() {
        store().apply {
            add(navidrome, "pw"); add(plex, "plex-tok")
            // A null secret keeps the existing one, so navidrome's secret stays "pw".
            update(navidrome.copy(username = "bob"), null)
            update(plex, "new-tok")
            // Updating or renaming an account never added is expected to leave the roster
            // unchanged.
            update(jellyfin, "never added")
            // Names are trimmed, and a blank one gives the kind and host fallback.
            rename(navidrome, "  Basement  ")
            rename(plex, " ")
            rename(jellyfin, "never added")
        }
        store().apply {
            // A blank name falls back to the kind and the readable host.
            assertEquals(listOf("Basement", "Plex on 10.0.0.5"), accounts.value.map { it.name })
            assertEquals("bob", accounts.value[0].username)
            assertEquals("pw", secret(navidrome))
            assertEquals("new-tok", secret(plex))
            // Removing an account also removes its secret, leaving only plex's key.
            remove(navidrome)
        }
        assertEquals(listOf(plex.id), store().accounts.value.map { it.id })
        assertEquals(setOf(plex.id.toString()), secrets.map.keys)
    }

    @Test
    fun `signing in again to the same login replaces the entry and its old secret`() {
        val store = store()
        store.add(navidrome, "old")
        val again = navidrome.copy(id = java.util.UUID.randomUUID(), name = "Den again")
        store.add(plex, "plex-tok")
        // The new sign-in has a different id but otherwise the same login, so it replaces
        // navidrome's entry and its secret, and goes to the end of the list.
        store.add(again, "new")
        assertEquals(listOf(plex, again), store.accounts.value)
        assertNull(store.secret(navidrome))
        assertEquals("new", store.secret(again))
    }

    @Test
    fun `an unreadable file gives an empty roster, and opaque names read back as friendly ones`() {
        file.parentFile.mkdirs()
        // Writes broken JSON so the store opens with an empty roster instead of failing.
        file.writeText("{not json")
        val store = store()
        assertEquals(emptyList<SourceAccount>(), store.accounts.value)
        // A stored name that looks like an opaque identifier is expected back as the friendly
        // fallback.
        store.add(plex.copy(name = "5f2b9c1e8d7a"), "plex-tok")
        assertEquals("Plex on 10.0.0.5", store().accounts.value.single().name)
    }
}
