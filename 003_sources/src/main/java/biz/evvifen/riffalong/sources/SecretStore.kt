package biz.evvifen.riffalong.sources

/** Where a library's secret lives, kept by key. */
interface SecretStore {
    /**
     * Callers must handle a key that has no secret.
     */
    fun get(key: String): String?
    fun set(key: String, secret: String)
    fun remove(key: String)
}
