package biz.evvifen.riffalong.security

import android.content.Context
import biz.evvifen.riffalong.desktop.systemSecrets
import biz.evvifen.riffalong.sources.SecretStore

/**
 * Key-value secret store backed by [systemSecrets].
 */
class SecureStore(context: Context, name: String = "secure") {
    /**
     * The backing store name is the given name plus ".secrets"; the label is the same for every
     * instance.
     */
    private val secrets: SecretStore = synchronized(shared) {
        shared.getOrPut("${context.filesDir}/$name") { systemSecrets(context, "$name.secrets", "Riffalong account") }
    }

    fun get(key: String): String? = secrets.get(key)

    fun set(key: String, value: String) = secrets.set(key, value)

    fun remove(key: String) = secrets.remove(key)

    private companion object {
        /**
         * One backing store per file for every SecureStore over it (the account's and library
         * sync's), so a write from one never drops a key the other wrote.
         */
        val shared = HashMap<String, SecretStore>()
    }
}
