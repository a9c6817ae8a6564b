package biz.evvifen.riffalong.chords

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// What a song shows: tab, chords or words.
@Serializable
enum class SongContentMode(val title: String) {
    /**
     * Serial names fix the stored form, so constants can be renamed safely.
     */
    @SerialName("tab") Tab("Tab"),
    @SerialName("chords") Chords("Chords"),
    @SerialName("words") Words("Words"),
}
