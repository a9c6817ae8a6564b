/*
 * Holds one track's metadata from a source along with the URL and headers needed to download it,
 * keeping those download details internal to the module.
 */
package biz.evvifen.riffalong.sources

import okhttp3.HttpUrl

data class SourceTrack(
    val id: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val duration: Double?,
    val fileExtension: String?,
    val size: Long?,
    val artworkUrl: HttpUrl?,
    internal val downloadUrl: HttpUrl,
    internal val downloadHeaders: Map<String, String> = emptyMap()
) {
    // Leaves out the download URL and headers.
    override fun toString(): String {
        // The artworkUrl is left out as well, and any null field prints as the word null.
        return "SourceTrack(id=$id, title=$title, artist=$artist, album=$album, duration=$duration, fileExtension=$fileExtension, size=$size)"
    }
}
