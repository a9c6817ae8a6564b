package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.tabs.TabController

/** The user's instrument focus, which picks the part of a multi-track song to follow. */
enum class Instrument(val raw: String) {
    Guitar("guitar"), Bass("bass"), Drums("drums"), Keys("keys"), Vocals("vocals");

    /** The word a sentence about the user's part should use. */
    val userNoun: String
        get() = when (this) {
            Guitar -> "guitar"; Bass -> "bass"; Drums -> "drums"; Keys -> "keys"; Vocals -> "vocal"
        }

    val displayName: String
        get() = when (this) {
            Guitar -> "Guitar"; Bass -> "Bass"; Drums -> "Drums"; Keys -> "Keys"; Vocals -> "Vocals"
        }

    /** A noun phrase for the part, such as "the guitar". */
    val part: String
        get() = when (this) {
            Guitar -> "the guitar"; Bass -> "the bass"; Drums -> "the drums"
            Keys -> "the keys"; Vocals -> "the vocals"
        }

    /** The stem this part practices against. Guitar and keys fall back to "other" when the
     * available stems have no guitar or piano stem. */
    fun stem(stems: Set<String>): String = when (this) {
        // The part name and the stem name differ for keys: it asks for "piano".
        Guitar -> if ("guitar" in stems) "guitar" else "other"
        Bass -> "bass"
        Drums -> "drums"
        Keys -> if ("piano" in stems) "piano" else "other"
        Vocals -> "vocals"
    }

    /** The id of the track that best fits this part, for guitar the one that best fits
     * [guitar]'s style; null where nothing fits. */
    fun bestTrack(tracks: List<TabController.TrackInfo>, guitar: GuitarStyle? = null): Int? {
        val score: (TabController.TrackInfo) -> Int = when (this) {
            Guitar -> { t -> guitar?.score(t) ?: 0 }
            Bass -> { t ->
                when {
                    t.isPercussion -> 0
                    t.named("bass") -> 3
                    // no bass in the name: a low-pitched string part with bass-sized tuning
                    t.tuning.size in 4..5 && (t.tuning.minOrNull() ?: 99) <= 40 -> 1
                    else -> 0
                }
            }
            Drums -> { t ->
                when {
                    t.isPercussion -> 3
                    t.named("drum|perc|kit") -> 2
                    else -> 0
                }
            }
            Keys -> { t ->
                when {
                    t.isPercussion -> 0
                    t.named("piano|key|organ|synth|rhodes|clav") -> 3
                    else -> 0
                }
            }
            Vocals -> { t ->
                when {
                    t.isPercussion -> 0
                    t.named("vocal|voice|vox|sing|lyric") -> 3
                    else -> 0
                }
            }
        }
        // A guitar part without a chosen style never picks a track, even when guitar tracks exist.
        if (this == Guitar && guitar == null) return null
        val scores = tracks.map(score)
        // An empty track list gives null.
        val top = scores.maxOrNull() ?: return null
        // On a tie the earliest track in list order wins, e.g. scores [0, 3, 3] pick the second
        // track's id. A best score of 0 means nothing fits.
        return if (top > 0) tracks[scores.indexOf(top)].id else null
    }

    private fun TabController.TrackInfo.named(regex: String): Boolean =
        regex.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(name)

    companion object {
        const val KEY = "player.instrument"
        // Null or an unknown string gives null.
        fun from(raw: String?): Instrument? = entries.firstOrNull { it.raw == raw }
    }
}
