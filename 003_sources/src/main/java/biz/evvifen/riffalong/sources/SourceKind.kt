/*
 * Lists the supported server kinds; each serializes under the same lowercase string it holds as
 * rawValue, which doubles as its id, and each also supplies user-facing labels.
 */
package biz.evvifen.riffalong.sources

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The kind of server a [SourceAccount] library lives on. */
@Serializable
enum class SourceKind(val rawValue: String) {
    @SerialName("plex") PLEX("plex"),
    @SerialName("jellyfin") JELLYFIN("jellyfin"),
    @SerialName("emby") EMBY("emby"),
    @SerialName("subsonic") SUBSONIC("subsonic");

    val id: String get() = rawValue

    val displayName: String
        get() = when (this) {
            PLEX -> "Plex"
            JELLYFIN -> "Jellyfin"
            EMBY -> "Emby"
            SUBSONIC -> "Navidrome / Subsonic"
        }

    val alsoCovers: String?
        get() = if (this == SUBSONIC) {
            "Airsonic, Gonic, Nextcloud Music, Ampache and other Subsonic-compatible servers"
        } else {
            // Only SUBSONIC carries a note on compatible servers; every other kind returns null
            // here.
            null
        }
}
