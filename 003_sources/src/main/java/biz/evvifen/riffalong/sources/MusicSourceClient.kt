package biz.evvifen.riffalong.sources

import java.io.File

/**
 * What every server type must do, in its own way, behind one face: search for songs, and get
 * a song onto this device. Bound to the [SourceAccount] it was given.
 */
interface MusicSourceClient {
    /**
     * Fixed for the client's life; search and download always act on this account's server.
     */
    val account: SourceAccount

    /** Songs matching [query], at most [limit] of them. */
    suspend fun search(query: String, limit: Int = 25): List<SourceTrack>

    /**
     * Copy [track]'s file into [intoDirectory] and return it.
     *
     * [progress] reports how far the download is, 0 to 1.
     */
    suspend fun download(
        track: SourceTrack,
        intoDirectory: File,
        progress: (Double) -> Unit = {},
    ): File
}
