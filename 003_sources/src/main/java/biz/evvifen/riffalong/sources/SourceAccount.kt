package biz.evvifen.riffalong.sources

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl

/**
 * One configured library source: either a Plex Media Server or a Subsonic-family
 * server (Subsonic / Navidrome).
 *
 * [name] is whatever the server or user supplied — possibly an opaque plex.direct
 * GUID rather than a friend-readable label. Render it through [friendlyName]
 * (which takes its own fallback for opaque values) plus [displayHost].
 */
@Serializable
data class SourceAccount(
    val kind: SourceKind,
    val name: String,
    @SerialName("baseURL")
    @Serializable(with = HttpUrlSerializer::class)
    val baseUrl: HttpUrl,
    val username: String? = null,
    @SerialName("userID")
    val userId: String? = null,
    /** Plex: older/legacy server that only accepts token-in-query auth. */
    val legacyAuth: Boolean = false,
    /**
     * Other reachable addresses for this server (Plex), typically an insecure
     * https://<ip>:32400 LAN alternate when [baseUrl] is the claimed plex.direct
     * hostname.
     */
    @SerialName("alternateURLs")
    val alternateUrls: List<@Serializable(with = HttpUrlSerializer::class) HttpUrl> = emptyList(),
    @Serializable(with = UuidSerializer::class)
    val id: UUID = UUID.randomUUID(),
) {
    /**
     * Derived only from [baseUrl]; [alternateUrls] never affect it.
     */
    val displayHost: String
        get() = readableHost(baseUrl.host)

    companion object {
        private const val HEX = "0123456789abcdefABCDEF-"

        /**
         * A friend-readable name, or a [host]-based description when
         * [name] is empty or looks like an opaque Plex identifier. Names
         * shorter than 8 characters, or containing anything beyond hex/dash,
         * are kept; only an all-hex, digit-bearing run of 8 or more
         * characters is treated as opaque.
         */
        fun friendlyName(name: String, kind: SourceKind, host: String?): String {
            val trimmed = name.trim()
            // Both conditions are needed: an 8+ character run of hex and dashes with at least one
            // digit, such as "a1b2c3d4", counts as opaque, while an all-letter run like "cafebabe"
            // is kept because it may be a real word.
            val looksLikeId = trimmed.length >= 8 &&
                trimmed.all { it in HEX } &&
                trimmed.any { it.isDigit() }
            // Blank or whitespace-only names fall through to the generic description.
            if (trimmed.isNotEmpty() && !looksLikeId) return trimmed
            val product = if (kind == SourceKind.SUBSONIC) "Music server" else kind.displayName
            return host?.let { "$product on ${readableHost(it)}" } ?: product
        }

        /**
         * Render a reachable hostname for display. A Plex relay host encodes the
         * server's LAN IP directly in its subdomain -- e.g.
         * "203-0-113-7.<guid>.plex.direct" -- which is an opaque, unreadable
         * string. When the leading label is four digit-only groups, render it as
         * a dotted quad instead (203.0.113.7); any other plex.direct host is
         * shown as "Plex relay". Hostnames outside plex.direct are returned
         * unchanged -- a DDNS name like myhome.plex.example might actually mean
         * something to the user.
         */
        fun readableHost(host: String): String {
            if (!host.endsWith(".plex.direct")) return host
            // Skips empty labels, so a leading dot does not hide the IP label.
            val label = (host.split('.').firstOrNull { it.isNotEmpty() }) ?: return host
            val groups = label.split('-').filter { it.isNotEmpty() }
            // Exactly four numeric groups are required. Any other count or a non-numeric group
            // shows as "Plex relay".
            return if (groups.size == 4 && groups.all { it.toIntOrNull() != null }) {
                groups.joinToString(".")
            } else {
                "Plex relay"
            }
        }
    }
}
