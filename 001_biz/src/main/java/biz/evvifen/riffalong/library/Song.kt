package biz.evvifen.riffalong.library

import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.core.ChordFix
import biz.evvifen.riffalong.core.SyncPoint
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.core.WordFix
import biz.evvifen.riffalong.practice.TrickySection
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Everything we remember about one track in the library, including the app-owned
 * data - which tracks are checked, where the bar lines sit, what's been played,
 * which fixes you made to the chords and words.
 */
@Serializable
data class Song(
    val id: String,
    val title: String,
    /** Basename, e.g. "3B3C2030.mp3". Empty if the song is video-only. */
    val audioFileName: String,
    val tabFileName: String? = null,
    val stemsReady: Boolean = false,
    val tabOffset: Double = 0.0,
    val visibleTracks: List<Int>? = null,

    /** YouTube video ID, e.g. "dQw4w9WgXcQ". */
    @SerialName("youtubeID") val youtubeID: String? = null,

    /** How the offset was determined (auto / manual / notFound). */
    val offsetSource: OffsetSource? = null,

    /** The sync points behind [timeMap]. */
    val syncPoints: List<SyncPoint>? = null,

    // ── Catalog metadata ──
    /** Display artist, e.g. "The Velvet Underground". */
    val artist: String? = null,
    /** Display album, e.g. "The Velvet Underground & Nico". */
    val album: String? = null,
    val genre: String? = null,
    val year: String? = null,
    /** Album-art URL. */
    @SerialName("artworkURL") val artworkURL: String? = null,
    /** When this song was added to your library. */
    @Serializable(with = AppleDate::class) val addedAt: Instant? = null,
    /** When you last played this song. */
    @Serializable(with = AppleDate::class) val lastPlayedAt: Instant? = null,
    /** Which catalog fields you've hand-edited, so metadata suggestions (including the
     * title/artist split below) never overwrite your work. Raw values: "title", "artist",
     * "album", "genre". */
    val editedFields: Set<String>? = null,
    /** True once metadata has been looked up. */
    val metadataLookedUp: Boolean? = null,
    /** Who this song credits instead of the catalog artist. */
    val credit: String? = null,
    /** The tab file as originally imported. */
    val originalTabFileName: String? = null,
    /** Where this song came from. */
    val addedFrom: String? = null,
    /** The original tab page link. */
    @SerialName("tabSourceURL") val tabSourceURL: String? = null,
    /** Passages marked "tricky" for slow practice. */
    val trickySections: List<TrickySection>? = null,
    /** Bar numbers you've marked played on the sheet. */
    val playedBars: Set<Int>? = null,
    /** Total bar count. */
    val barCount: Int? = null,
    /** When the song was marked learned. */
    @Serializable(with = AppleDate::class) val learnedAt: Instant? = null,
    @Serializable(with = AppleDate::class) val gotItAskedAt: Instant? = null,
    /** Manual chord corrections for the Chords view. */
    val chordFixes: List<ChordFix>? = null,
    /** The content view last shown for this song. */
    val lastView: SongContentMode? = null,
    /** Word corrections. */
    val wordFixes: List<WordFix>? = null,
    /** Whether the words were removed. */
    val wordsRemoved: Boolean? = null,
    /** The platform of the device the song came from by library sync ("macos", "windows"…). */
    val platform: String? = null,
) {
    /** Tab-to-time mapping built from the sync points and the tab offset. */
    val timeMap: TabTimeMap get() = TabTimeMap(syncPoints.orEmpty(), tabOffset)

    /**
     * An empty audio name alone is not enough; a YouTube ID must also be present.
     */
    val isVideo: Boolean get() = audioFileName.isEmpty() && youtubeID != null

    /**
     * A null set means no field has been hand-edited.
     */
    fun isEdited(field: Field): Boolean = editedFields?.contains(field.key) ?: false

    /** Apply a metadata suggestion unless the field was hand-edited. */
    fun suggest(field: Field, value: String?): Song {
        val v = value?.trim().orEmpty()
        // Blank or whitespace-only suggestions change nothing. Accepted values are stored trimmed.
        if (v.isEmpty() || isEdited(field)) return this
        return when (field) {
            Field.Title -> copy(title = v)
            Field.Artist -> copy(artist = v)
            Field.Album -> copy(album = v)
            Field.Genre -> copy(genre = v)
        }
    }

    /** Splits a title stored as "Artist - Title". When the stored artist matches the
     * leading part, only the duplicate is stripped from the title. Returns null when
     * there is nothing to split. */
    fun splittingArtistFromTitle(): Song? {
        val a = artist
        if (a != null && !isEdited(Field.Title) && title.lowercase().startsWith("${a.lowercase()} - ")) {
            // " - " is 3 characters, so for artist "Nico" and title "nico - Femme Fatale" this
            // drops 7 and leaves "Femme Fatale". The prefix match ignores case.
            return copy(title = title.drop(a.length + 3))
        }
        // Splits on every separator, but only parts[0] becomes the artist. The rest is rejoined,
        // so "A - B - C" gives artist "A" and title "B - C".
        val parts = title.split(" - ")
        if (parts.size < 2) return null
        if (isEdited(Field.Title)) return null
        // A hand-edited artist is kept, and only the title is rewritten.
        val newArtist = if (artist != null && isEdited(Field.Artist)) artist else parts[0].trim()
        return copy(title = parts.drop(1).joinToString(" - ").trim(), artist = newArtist)
    }

    companion object {
        /** Uppercase random UUID. */
        fun newId(): String = UUID.randomUUID().toString().uppercase()

        /** encodeDefaults so every field is written; explicitNulls off so nulls are omitted. */
        val json: Json = Json {
            // Keys this class does not declare are skipped instead of failing the decode.
            ignoreUnknownKeys = true
            // Null fields are left out when writing, and absent nullable keys read back as null.
            explicitNulls = false
            encodeDefaults = true
            prettyPrint = false
        }
    }

    @Serializable
    enum class OffsetSource {
        /**
         * These names are the stored strings, so renaming them breaks decoding of saved songs.
         */
        @SerialName("automatic") Automatic,
        @SerialName("manual") Manual,
        @SerialName("notFound") NotFound,
    }

    /** Catalog fields the user can hand-edit so suggestions never overwrite their work. */
    enum class Field(val key: String) {
        /**
         * Keys are the raw strings kept in editedFields, so changing one unmarks existing edits.
         */
        Title("title"), Artist("artist"), Album("album"), Genre("genre")
    }
}
