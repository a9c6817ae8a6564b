package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.sources.SecretStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A file-backed [SecretStore] that seals each secret with a scheme supplied by the subclass.
 */
abstract class SecretFile(private val file: File) : SecretStore {
    // An unreadable or missing file starts empty; lines that fail to open are skipped.
    private val secrets: HashMap<String, String> by lazy {
        // Only the first '=' splits a line, so sealed payloads may themselves contain '='.
        runCatching { file.readLines() }.getOrDefault(emptyList())
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 }
            .mapNotNull { (key, payload) -> runCatching { key to this.open(payload) }.getOrNull() }
            .toMap(HashMap())
    }

    /**
     * Seals a plaintext [secret] to the opaque payload written to disk.
     */
    protected abstract fun seal(secret: String): String

    /**
     * Recovers the plaintext secret from a stored [sealed] payload.
     */
    protected abstract fun open(sealed: String): String

    @Synchronized
    override fun get(key: String): String? = secrets[key]

    @Synchronized
    override fun set(key: String, secret: String) {
        secrets[key] = secret
        save()
    }

    @Synchronized
    override fun remove(key: String) {
        secrets.remove(key)
        save()
    }

    private fun save() {
        // Creates the directory so the first save succeeds.
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        // Every save reseals and rewrites all entries, not just the changed one.
        temporary.writeText(secrets.entries.joinToString("\n") { (key, secret) -> "$key=${seal(secret)}" })
        // Writing a sibling temp file and then moving it over the store means a failed write
        // leaves the previous file intact.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
