package biz.evvifen.riffalong.catalog

import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.practice.Instrument
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Reports facts about the signed-in user's songs to the catalog backend, keyed by song (artist +
 * title, plus ISRC/Apple Music id when known), and fetches suggestions and recommended tabs.
 * Sends run on one process-lifetime scope and never block the caller; a failed send is dropped.
 */
object Catalog {

    /** A song's identity on the wire. */
    @Serializable
    data class SongRef(
        val artist: String,
        val title: String,
        val isrc: String? = null,
        val appleId: String? = null,
    ) {
        companion object {
            /** Identity of an on-device song, or null when there's no artist (nothing to report). */
            fun of(song: Song): SongRef? {
                // A whitespace-only artist counts as missing. The title is sent untrimmed, and
                // ISRC and Apple Music id are never filled from an on-device song.
                val artist = song.artist?.trim() ?: return null
                if (artist.isEmpty()) return null
                return SongRef(artist, song.title)
            }
        }
    }

    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later send; IO suits
     * the blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read afresh on each call, so signing in or out takes effect on the next report.
     */
    private val token: String? get() = AccountStore.sessionToken

    private fun ref(song: SongRef): JsonObject =
        Api.json.encodeToJsonElement(SongRef.serializer(), song).jsonObject

    /** [song]'s fields plus the reported [extra]. */
    private fun merged(song: SongRef, extra: JsonObject): JsonObject =
        JsonObject(ref(song) + extra)

    /** Quietly POSTs an observation, ignoring failure & a signed-out user. Never blocks the caller. */
    private fun report(path: String, body: JsonObject) {
        // The token is captured before launching, so the send uses the session current at call
        // time.
        val t = token ?: return
        scope.launch { runCatching { Api.send("POST", path, body, t) } }
    }

    /** A song finished preparing: reports its source and length, then its per-stem levels. */
    fun songPrepared(song: Song, stemFiles: Map<String, File>, duration: Double?) {
        // Checked up front so a signed-out user doesn't trigger the stem-level measurement below,
        // which would otherwise run and then be dropped.
        token ?: return
        val ref = SongRef.of(song) ?:
            return
        report("/v1/catalog/recording", merged(ref, buildJsonObject {
            put("source", song.addedFrom ?: "other")
            if (duration != null) put("duration", duration)
        }))
        // Per-stem levels are measured in the background, after the recording report is sent.
        scope.launch {
            // This runs after the recording report is launched, but the two sends run
            // concurrently, so the server may receive them in either order.
            val levels = StemLevels.measure(stemFiles)
            // Nothing measured means no instruments report at all, rather than an empty levels
            // object.
            if (levels.isEmpty()) return@launch
            report("/v1/catalog/instruments", merged(ref, buildJsonObject {
                putJsonObject("levels") { for ((stem, db) in levels) put(stem, db.toFloat()) }
            }))
        }
    }

    /** The user deleted the song on-device. */
    fun songRemoved(song: Song) {
        val ref = SongRef.of(song) ?: return
        report("/v1/catalog/song-removed", ref(ref))
    }

    /** The user attached a tab — or removed it (null page). */
    fun tabChanged(song: Song, page: String?) {
        val ref = SongRef.of(song) ?: return
        // A null page reports removal at its own endpoint, sending only the song's identity.
        if (page != null) report("/v1/catalog/tab", merged(ref, buildJsonObject { put("url", page) }))
        else report("/v1/catalog/tab-removed", ref(ref))
    }

    /** The user changed instrument / guitar style: update the account profile. */
    fun profileChanged(instrument: String, guitarStyle: String?) {
        val t = token ?: return
        scope.launch {
            runCatching {
                Api.send("PUT", "/v1/profile", buildJsonObject {
                    put("instrument", instrument)
                    if (guitarStyle != null) put("guitarStyle", guitarStyle)
                }, t)
            }
        }
    }

    /**
     * Cataloged songs suggested for this device's library. Empty when signed out or when the
     * network call fails.
     */
    suspend fun suggestions(): List<Suggestion> {
        val t = token ?: return emptyList()
        val path = "/v1/suggestions?library=" + ListeningTaste.libraryId
        return runCatching {
            // A malformed reply fails decoding and also yields the empty list.
            Api.json.decodeFromString(SuggestionsReply.serializer(), Api.send("GET", path, token = t)).suggestions
        }.getOrElse { emptyList() }
    }

    /** Top crowd-picked tab for a song. Null when signed out, none, or the call fails. */
    suspend fun recommendedTab(song: Song): RecommendedTab? {
        val t = token ?: return null
        val ref = SongRef.of(song) ?: return null
        return runCatching {
            Api.json.decodeFromString(TabReply.serializer(), Api.send("POST", "/v1/catalog/recommended-tab", ref(ref), t)).tab
        }.getOrNull()
    }

    /** One suggested song with its top tab; [owned] marks a song already in this user's library. */
    @Serializable
    data class Suggestion(
        val artist: String,
        val title: String,
        val isrc: String? = null,
        val appleId: String? = null,
        val owned: Boolean = false,
        /** The top tab's URL. */
        val tabUrl: String,
        /** Players who chose this tab. */
        val players: Int,
    ) {
        /** The `artist|title` key of this suggestion. */
        val id: String get() = "$artist|$title"
    }

    /** Why the crowd picked this tab — voters who chose it, optionally for one instrument. */
    @Serializable
    data class RecommendedTab(val url: String, val players: Int, val instrument: String? = null) {
        /** Attribution line, e.g. "Chosen by 3 Riffalong users". */
        val chosenBy: String
            get() {
                // An instrument name that Instrument.from doesn't recognise falls back to the
                // plain wording.
                val who = instrument
                    ?.let { Instrument.from(it)?.let { ins -> "Riffalong ${ins.userNoun} " } }
                    ?: "Riffalong "
                // Only exactly one takes the singular: 2 players with no instrument gives "Chosen
                // by 2 Riffalong users", and 0 gives "0 ... users".
                val people = if (players == 1) "user" else "users"
                return "Chosen by $players $who$people"
            }
    }

    /**
     * Defaults let a reply that omits the field decode to empty instead of failing.
     */
    @Serializable private data class SuggestionsReply(val suggestions: List<Suggestion> = emptyList())
    @Serializable private data class TabReply(val tab: RecommendedTab? = null)
}
