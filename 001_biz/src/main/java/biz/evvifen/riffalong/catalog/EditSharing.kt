package biz.evvifen.riffalong.catalog

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.core.SharedEdit
import biz.evvifen.riffalong.core.SongAnalysis
import biz.evvifen.riffalong.core.SongWords
import biz.evvifen.riffalong.library.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Opt-in sharing of the user's own fixes to a song's chords and words.
 * Whether it is on, and whether the user was asked, comes from the
 * `sharedEdits` preference.
 */
object EditSharing {
    const val KEY = "edits.shared"

    /** Text explaining what sharing sends. */
    const val EXPLANATION = "Shares your fixes, never the words."

    /**
     * Only the exact value "on" enables sharing; any other stored answer leaves it off.
     */
    val on: Boolean get() = Prefs.sharedEdits == "on"
    /**
     * Any non-empty value counts as asked, so a stored refusal also means the user is not asked
     * again.
     */
    val asked: Boolean get() = Prefs.sharedEdits.isNotEmpty()
    val available: Boolean get() = AccountStore.sessionToken != null

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope and later uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Skips unknown keys on decode; leaves out null and default values on encode. */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

    /**
     * The song's reference fields plus its duration and, if known, its first
     * beat. Null if the song has no reference or no positive duration.
     */
    private fun copy(song: Song, analysis: SongAnalysis?, duration: Double?): JsonObject? {
        val ref = Catalog.SongRef.of(song) ?: return null
        // Zero, negative or unknown durations send nothing.
        if (duration == null || duration <= 0) return null
        val refJson = json.encodeToJsonElement(Catalog.SongRef.serializer(), ref).jsonObject
        return buildJsonObject {
            refJson.forEach { (k, v) -> put(k, v) }
            // Put after the reference fields, so these keys replace any same-named ones from the
            // reference.
            put("duration", duration)
            analysis?.beats?.firstOrNull()?.let { put("firstBeat", it) }
        }
    }

    /** Fire-and-forget: a failure here is ignored. */
    fun upload(song: Song, analysis: SongAnalysis?, words: SongWords?, duration: Double?) {
        if (!on) return
        val token = AccountStore.sessionToken ?: return
        val copy = copy(song, analysis, duration) ?: return
        // Missing fix lists are sent as empty lists.
        val edits = SharedEdit.from(song.chordFixes ?: emptyList(), song.wordFixes ?: emptyList(), words)
        val body = buildJsonObject {
            copy.forEach { (k, v) -> put(k, v) }
            put("edits", json.encodeToJsonElement(ListSerializer(SharedEdit.serializer()), edits))
        }
        // Returns before the request runs; runCatching drops any error.
        scope.launch { runCatching { Api.send("PUT", "/v1/edits", body, token) } }
    }

    /** Asks the server for other users' edits to this song; empty on any failure. */
    suspend fun community(song: Song, analysis: SongAnalysis?, duration: Double?): List<SharedEdit> {
        // With sharing off, no request is made.
        if (!on) return emptyList()
        val token = AccountStore.sessionToken ?: return emptyList()
        val copy = copy(song, analysis, duration) ?: return emptyList()
        val reply = runCatching { Api.send("POST", "/v1/edits/community", copy, token) }
            .getOrNull() ?: return emptyList()
        // A malformed reply gives an empty list; a reply without "edits" also gives an empty list.
        return runCatching { json.decodeFromString(Reply.serializer(), reply).edits }.getOrDefault(emptyList())
    }

    @Serializable
    private data class Reply(val edits: List<SharedEdit> = emptyList())
}
