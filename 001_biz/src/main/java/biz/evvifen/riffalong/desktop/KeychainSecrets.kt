package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.sources.SecretStore
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * macOS Keychain-backed [SecretStore] via the `security` CLI.
 *
 * Secrets ride UTF-8 base64-sealed so the CLI never parses the password.
 * Arguments are quoted as well.
 *
 * Secrets are cached in memory once read or written, since each
 * `find-generic-password` lookup runs a process. Once read a secret lives for
 * the session; a password changed outside the app needs a restart.
 */
class KeychainSecrets(private val service: String) : SecretStore {
    private val known = HashMap<String, String>()

    @Synchronized
    override fun get(key: String): String? {
        known[key]?.let { return it }
        val process = ProcessBuilder(TOOL, "find-generic-password", "-s", service, "-a", key, "-w")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Output is read before waitFor so a full pipe can't stall the child.
        val raw = process.inputStream.bufferedReader().readText().trim()
        // A non-zero exit means no stored secret; a stored empty secret reads back as "". Misses
        // aren't cached, so every miss runs the tool again.
        if (process.waitFor() != 0) return null
        return String(Base64.getDecoder().decode(raw), Charsets.UTF_8).also { known[key] = it }
    }

    @Synchronized
    override fun set(key: String, secret: String) {
        val sealed = Base64.getEncoder().encodeToString(secret.toByteArray(Charsets.UTF_8))
        // In -i mode the tool reads commands from stdin, which keeps the secret out of the process
        // argument list.
        val process = ProcessBuilder(TOOL, "-i")
            .redirectErrorStream(true)
            .start()
        process.outputStream.bufferedWriter().use { output ->
            output.write("add-generic-password -U -s \"$service\" -a \"$key\" -w \"$sealed\"\n")
        }
        // The merged output is drained so the child can't block on a full pipe before the timed
        // wait.
        process.inputStream.bufferedReader().readText()
        if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw IllegalStateException("Couldn't save the password in the Keychain.")
        }
        // The cache is updated only after the Keychain accepted the write.
        known[key] = secret
    }

    @Synchronized
    override fun remove(key: String) {
        // The cache is dropped first. The delete's exit code is ignored, so removing a missing key
        // is silent.
        known.remove(key)
        val process = ProcessBuilder(TOOL, "delete-generic-password", "-s", service, "-a", key)
            .redirectErrorStream(true)
            .start()
        process.inputStream.readBytes()
        process.waitFor()
    }

    private companion object {
        const val TOOL = "/usr/bin/security"
    }
}
