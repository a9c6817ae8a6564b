package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request

/** Checks the update feed for a newer desktop build. */
object Updates {
    @Serializable
    data class Latest(val version: String, val url: String)

    /**
     * Extra fields in the feed are skipped rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The feed address; overridable with -Driffalong.updates. */
    private val FEED: String
        get() = System.getProperty("riffalong.updates") ?: "https://feed.example/desktop/latest.json"

    /** The latest published build, if it is newer than [current]; null on any failure. */
    suspend fun check(current: String = "1.0.0"): Latest? = withContext(Dispatchers.IO) {
        // Network, HTTP and JSON errors all end as null instead of propagating.
        runCatching {
            Http.client.newCall(Request.Builder().url(FEED).build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val latest = json.decodeFromString<Latest>(response.body.string())
                // Only accept https download urls.
                if (isNewer(latest.version, current) && latest.url.startsWith("https://")) latest
                else null
            }
        }.getOrNull()
    }

    fun isNewer(version: String, than: String): Boolean {
        // Segments that aren't numbers count as 0.
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        val a = parts(version)
        val b = parts(than)
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0" and "1.10" beats
        // "1.9".
        for (i in 0 until maxOf(a.size, b.size)) {
            val (x, y) = a.getOrElse(i) { 0 } to b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
