package biz.evvifen.riffalong.sources

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/// Owns the roster of media-server accounts and their credentials.
class SourceStore(
    private val accountsFile: File,
    private val secrets: SecretStore,
    private val info: ClientInfo,
    private val http: OkHttpClient = MusicSources.http,
) {
    private val lock = Any()
    private val state = MutableStateFlow(load())
    val accounts: StateFlow<List<SourceAccount>> = state.asStateFlow()

    fun add(account: SourceAccount, secret: String) {
        synchronized(lock) {
            secrets.set(key(account), secret)

            // An entry is replaced when it shares the id, or the same kind, base URL and username,
            // so signing in again to one login never leaves duplicates.
            val (replace, keep) = state.value.partition {
                it.id == account.id ||
                    (it.kind == account.kind &&
                        it.baseUrl == account.baseUrl &&
                        it.username == account.username)
            }
            // The incoming id is skipped here, otherwise the secret just written above would be
            // deleted.
            replace.filter { it.id != account.id }
                .forEach { secrets.remove(key(it)) }

            // The added account always ends up last in the roster.
            save(keep + account)
        }
    }

    /// Rename an account in the roster. A blank name falls back to the
    /// default label for the account's kind and host.
    fun rename(account: SourceAccount, name: String) {
        synchronized(lock) {
            val all = state.value
            val i = all.indexOfFirst { it.id == account.id }
            // Unknown ids are ignored and nothing is saved.
            if (i < 0) return
            val trimmed = name.trim()
            val resolved = if (trimmed.isEmpty()) {
                SourceAccount.friendlyName("", account.kind, account.baseUrl.host)
            } else {
                trimmed
            }
            val updated = all.toMutableList()
            updated[i] = all[i].copy(name = resolved)
            save(updated)
        }
    }

    /// Replace an account's settings and, when supplied, its stored credential.
    fun update(account: SourceAccount, secret: String?) {
        synchronized(lock) {
            val all = state.value
            val i = all.indexOfFirst { it.id == account.id }
            if (i < 0) return
            // A null secret keeps the existing credential.
            if (secret != null) secrets.set(key(account), secret)
            val updated = all.toMutableList()
            updated[i] = account
            save(updated)
        }
    }

    /// The stored credential for an account, or `null` if it isn't signed in.
    fun secret(account: SourceAccount): String? = secrets.get(key(account))

    fun remove(account: SourceAccount) {
        synchronized(lock) {
            secrets.remove(key(account))
            save(state.value.filter { it.id != account.id })
        }
    }

    /// Build the live client for an account, given its stored credential.
    fun client(account: SourceAccount): MusicSourceClient? {
        // Accounts without a stored credential get no client, so clients leaves them out.
        val secret = secrets.get(key(account)) ?: return null
        return MusicSources.client(account, secret, info, http)
    }

    /// Clients for every signed-in account.
    val clients: List<MusicSourceClient>
        get() = accounts.value.mapNotNull { client(it) }

    /**
     * Credentials are keyed by the id's string form, so add, update and remove all address the
     * same entry.
     */
    private fun key(account: SourceAccount): String = account.id.toString()

    private fun load(): List<SourceAccount> {
        val loaded = try {
            // A missing or undecodable file gives an empty roster, and the next save then
            // overwrites that file.
            if (!accountsFile.exists()) return emptyList()
            json.decodeFromString(serializer, accountsFile.readText())
        } catch (_: Exception) {
            return emptyList()
        }
        return loaded.map {
            it.copy(
                name = SourceAccount.friendlyName(it.name, it.kind, it.baseUrl.host),
            )
        }
    }

    private fun save(accounts: List<SourceAccount>) {
        // Update memory first so the change is visible even if this write fails.
        state.value = accounts
        try {
            accountsFile.parentFile?.mkdirs()
            // Write to a sibling temp file then atomically rename over the real one.
            val tmp = File(accountsFile.parentFile, "${accountsFile.name}.tmp")
            tmp.writeText(json.encodeToString(serializer, accounts))
            Files.move(
                tmp.toPath(),
                accountsFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Exception) {
            // Non-fatal: changes live for this session even if persistence fails.
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val serializer: KSerializer<List<SourceAccount>> = ListSerializer(SourceAccount.serializer())
    }
}
