package biz.evvifen.riffalong.sources

import java.text.NumberFormat
import java.util.UUID
import kotlin.math.abs

// A track anywhere the app can find it — the user's own library, a linked
// server, or a file on disk.
data class FoundSong(
    val id: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val duration: Double?,
    val artworkUrl: String?,
    val detail: String?,
    val origin: Origin,
) {
    // Where the track lives.
    sealed interface Origin {
        // The user's own library track.
        data class Library(val id: UUID) : Origin

        // A loose audio file on disk.
        data class File(val uri: String) : Origin

        // An audio item on the device.
        data class DeviceItem(val id: Long) : Origin

        // A track on a linked media server.
        data class Server(val track: SourceTrack) : Origin

        // The item couldn't be resolved.
        data class Unavailable(val reason: String) : Origin
    }

    companion object {
        fun fileSize(bytes: Long): String {
            // Zero is spelled out rather than formatted as "0 bytes".
            if (bytes == 0L) return "Zero KB"
            val thousand = 1000
            // Magnitudes under 1000 stay in bytes; only exactly 1 is singular.
            if (bytes in -999 until thousand) return if (bytes == 1L) "1 byte" else "$bytes bytes"

            // Decimal units; the number is the maximum fraction digits, so 1_500_000 gives "1.5
            // MB" and 2_345_678_901 gives "2.35 GB". TB is the last step, so larger sizes stay in
            // TB.
            val units = listOf("KB" to 0, "MB" to 1, "GB" to 2, "TB" to 2)
            var value = bytes / thousand.toDouble()
            var unit = 0
            while (abs(value) >= thousand && unit < units.lastIndex) {
                value /= thousand
                unit += 1
            }
            // Uses the default locale, so decimal and grouping separators vary by device.
            return NumberFormat.getNumberInstance().apply {
                maximumFractionDigits = units[unit].second
                minimumFractionDigits = 0
            }.format(value) + " " + units[unit].first
        }
    }

    // A song on a linked server; its id is prefixed with the source id.
    constructor(track: SourceTrack, sourceId: UUID) : this(
        id = "$sourceId/${track.id}",
        title = track.title,
        artist = track.artist,
        album = track.album,
        duration = track.duration,
        artworkUrl = track.artworkUrl?.toString(),
        detail = listOfNotNull(
            track.fileExtension?.uppercase(),
            track.size?.let { fileSize(it) }
        ).joinToString(" · "),
        origin = Origin.Server(track),
    )
}
