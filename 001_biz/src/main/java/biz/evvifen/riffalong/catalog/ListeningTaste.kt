/*
 * Keeps a per-device record, in private preferences, of whether the desktop library is linked,
 * along with a random library id created once. Each upload sends up to 2000 songs from
 * musicOnThisComputer to the listening endpoint using the session token. Uploads are throttled per
 * account and library. Successful uploads and unlinks signal the uploaded flow. init must run
 * before anything reads preferences.
 */
package biz.evvifen.riffalong.catalog

import android.content.Context
import android.content.SharedPreferences
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.desktop.musicOnThisComputer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The desktop library contributed to taste. */
object ListeningTaste {
    /**
     * Any preference access before init throws, because this lateinit is unset.
     */
    private lateinit var context: Context
    private val prefs: SharedPreferences get() = context.getSharedPreferences("listening", Context.MODE_PRIVATE)
    const val SOURCE = "desktop_library"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Emits after each successful upload and on unlink so taste can refresh. */
    private val _uploaded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy; with
     * no collectors the signal is simply dropped.
     */
    val uploaded: SharedFlow<Unit> = _uploaded.asSharedFlow()

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun isLinked(): Boolean = prefs.getBoolean("linked", false)

    val libraryId: String
        /**
         * Synchronized so two concurrent first reads cannot each generate and store a different
         * id.
         */
        @Synchronized get() = prefs.getString("library", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("library", it).apply()
        }

    suspend fun link(): Boolean {
        // The flag must be set first, because upload returns early when unlinked; true is returned
        // even if the upload was skipped or failed.
        prefs.edit().putBoolean("linked", true).apply()
        upload(force = true)
        return true
    }

    fun unlink() {
        prefs.edit().putBoolean("linked", false).remove("uploadedAt").remove("uploadedFor").apply()
        _uploaded.tryEmit(Unit)
        // Without a session token, the local unlink still happens but nothing is withdrawn
        // remotely.
        val token = AccountStore.sessionToken ?: return
        val library = libraryId
        // Withdraw what was already sent, without waiting on the network.
        scope.launch { runCatching { Api.send("DELETE", "/v1/listening?library=$library", token = token) } }
    }

    @Serializable
    data class Listened(val artist: String, val title: String, val owned: Boolean)

    internal fun uploadBody(library: String, songs: List<Listened>): JsonObject = buildJsonObject {
        put("source", SOURCE)
        put("library", library)
        put("songs", JsonArray(songs.map { Api.json.encodeToJsonElement(Listened.serializer(), it) }))
    }

    /** At most once per 24h, per signed-in account and library, unless forced. */
    suspend fun upload(force: Boolean = false) {
        val token = AccountStore.sessionToken ?: return
        val accountKey = AccountStore.account.value?.id ?: return
        if (!isLinked()) return
        val key = "$accountKey/${libraryId}"
        val same = prefs.getString("uploadedFor", null) == key
        val last = prefs.getLong("uploadedAt", 0L)
        // Example: last upload at T with the same key, called at T+23h, gives 82,800,000 <
        // 86,400,000, so it skips; a new account or library changes the key and uploads anyway.
        if (!force && same && System.currentTimeMillis() - last < 24 * 3600_000L) return
        val songs = withContext(Dispatchers.IO) { musicOnThisComputer(context.filesDir, 2000) }
            .map { Listened(it.first, it.second, true) }
        if (songs.isEmpty()) return
        // Failures are swallowed, so the timestamp stays unchanged and the next call retries.
        runCatching {
            Api.send("PUT", "/v1/listening", uploadBody(libraryId, songs), token)
            prefs.edit().putLong("uploadedAt", System.currentTimeMillis())
                .putString("uploadedFor", key).apply()
            _uploaded.tryEmit(Unit)
        }
    }
}
