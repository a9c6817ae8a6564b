package biz.evvifen.riffalong.catalog

import android.content.Context
import android.content.SharedPreferences

import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.core.ChordDecoder
import biz.evvifen.riffalong.core.SongAnalysis
import biz.evvifen.riffalong.library.Song

import java.io.File

import kotlinx.serialization.Serializable

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Shared charts. Two independent jobs, both silently no-op on failure:
 *
 *  - Contribute: after a signed-in user's audio song is analysed, upload the chart.
 *    Videos and songs without beats or without an artist are not uploaded.
 *  - Look up: for a video, fetch a chart from the server.
 */
object VideoCharts {

    @Serializable
    private data class Segment(val start: Double, val end: Double, val label: String)

    /**
     * artist and title may be missing from a server chart, while the other fields are required to
     * decode.
     */
    @Serializable
    private data class Chart(
        val artist: String? = null,
        val title: String? = null,
        val duration: Double,
        val version: Int,
        val beats: List<Double>,
        val downbeats: List<Double>,
        val chords: List<Segment>,
        val tuning: Double,
    )

    /**
     * chart defaults to null, so a reply without a chart decodes and fetch() returns null.
     */
    @Serializable
    private data class Reply(val chart: Chart? = null)

    /**
     * init() must run before sendCopy(), or reading this property throws. fetch() never reads it.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("videoCharts", Context.MODE_PRIVATE)
    }

    /** Upload one analysed song, once per account, song, analysis version, artist and title. */
    suspend fun sendCopy(song: Song, analysis: SongAnalysis, stems: Map<String, File>) {
        val token = AccountStore.sessionToken ?: return
        val account = AccountStore.account.value?.id ?: return
        // An artist that is blank after trimming counts as missing.
        val artist = song.artist?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (song.isVideo || analysis.beats.isEmpty()) return

        // Remembers what was already sent, per account.
        val key = "$account#${song.id}#${analysis.version}#$artist|${song.title}"
        // The key includes artist and title, so editing either one causes the same analysis to be
        // uploaded again.
        if (prefs.getBoolean(key, false)) return

        // Duration comes off the first stem.
        val wav = stems.values.firstOrNull()
            ?.let { runCatching { WavFile.open(it) }.getOrNull() } ?: return
        val chart = Chart(
            artist = artist,
            title = song.title,
            duration = wav.frameCount.toDouble() / wav.sampleRate,
            version = analysis.version,
            beats = analysis.beats.toList(),
            downbeats = analysis.downbeats.toList(),
            chords = analysis.chords.map { Segment(it.start, it.end, it.label) },
            tuning = analysis.tuning,
        )
        runCatching {
            Api.send("PUT", "/v1/charts", Api.json.encodeToString(Chart.serializer(), chart), token)
            // The song is marked as sent only after send() returns. If send() throws, this line is
            // skipped and the next call tries again.
            prefs.edit().putBoolean(key, true).apply()
        } // failures are ignored; the upload is retried next time
    }

    /** A chart for the video, or null when there is none or the request fails. */
    suspend fun fetch(videoID: String, song: Song, duration: Double): SongAnalysis? {
        val base = Api.base ?: return null
        val url = "$base/v1/videos/$videoID/chart".toHttpUrl().newBuilder()
            .apply {
                // Artist, title and duration are sent only when the artist is known
                // and the duration is positive.
                val a = song.artist?.trim()
                if (!a.isNullOrEmpty() && duration > 0) {
                    addQueryParameter("artist", a)
                    addQueryParameter("title", song.title)
                    // This is Double.toString, so 215 seconds is sent as "215.0".
                    addQueryParameter("duration", duration.toString())
                }
            }
            .build()
        val text = runCatching {
            // send() wants path + query, no host, and adds the base's own path again
            Api.send("GET", url.encodedPath.removePrefix(base.toHttpUrl().encodedPath.removeSuffix("/")) +
                (url.encodedQuery?.let { "?$it" } ?: ""))
        }.getOrNull() ?: return null
        val chart = runCatching { Api.json.decodeFromString(Reply.serializer(), text).chart }.getOrNull()
            ?: return null
        return SongAnalysis(
            version = chart.version,
            beats = chart.beats.toDoubleArray(),
            downbeats = chart.downbeats.toDoubleArray(),
            chords = chart.chords.map { ChordDecoder.Segment(it.start, it.end, it.label) },
            tuning = chart.tuning,
        )
    }
}
