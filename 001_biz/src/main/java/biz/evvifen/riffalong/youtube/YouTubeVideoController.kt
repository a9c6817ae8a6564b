package biz.evvifen.riffalong.youtube

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Drives YouTube playback through [VideoBrowser] and exposes the player's state to the screen.
 */
class YouTubeVideoController(@Suppress("UNUSED_PARAMETER") context: Context) {
    // Only updated from the player's own "time" messages.
    var isPlaying by mutableStateOf(false)
        private set

    var currentTime: Double = 0.0
        private set

    // The current time as a flow, for readers outside composition.
    private val _clock = MutableStateFlow(0.0)
    val clock: StateFlow<Double> = _clock.asStateFlow()

    // User-facing message for the last playback error; cleared when a new video loads.
    var errorMessage: String? by mutableStateOf(null)
        private set

    // Speeds the player says it supports.
    var rates: List<Float> by mutableStateOf(emptyList())
        private set

    // Last rate reported by the player; backs `rate` below.
    private var shownRate by mutableStateOf(1.0f)
    val rate: Float
        get() = shownRate

    // Video length as reported by the player when it is ready.
    var duration by mutableStateOf(0.0)
        private set

    /** Fired when a time update reports a change between playing and paused. */
    var onPlayingChanged: ((Boolean) -> Unit)? = null

    /** Fired with the current time on "state" messages and on "time" messages while playing. */
    var onTime: ((Double) -> Unit)? = null

    // The video currently loaded in the browser; null once stopped.
    private var loadedVideoID: String? = null

    /**
     * Load [videoID]. Loading the video that is already loaded is a no-op.
     */
    fun load(videoID: String) {
        // Reloading the same ID returns here, so its error message stays. After stop the ID is
        // null, so the same video can load again.
        if (loadedVideoID == videoID) return
        loadedVideoID = videoID
        errorMessage = null
        VideoBrowser.show(this, videoID)
    }

    /**
     * Handles a JSON message from the player page. Malformed messages are ignored; state is
     * updated on the Swing event thread, so callers may invoke from anywhere.
     */
    fun received(json: String) {
        // Invalid JSON, or JSON that isn't an object, throws inside runCatching and the message is
        // dropped.
        val obj = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return
        // Parsing happens on the caller's thread; only state changes and callbacks run on the
        // Swing event thread.
        SwingUtilities.invokeLater {
            when (obj["type"]?.jsonPrimitive?.content) {
                "rate" -> shownRate = obj["rate"]?.jsonPrimitive?.floatOrNull ?: shownRate
                "ready" -> {
                    // Non-numeric entries are skipped, and a missing list clears the rates.
                    rates = obj["rates"]?.jsonArray
                        ?.mapNotNull { it.jsonPrimitive.floatOrNull } ?: emptyList()
                    duration = obj["duration"]?.jsonPrimitive?.doubleOrNull ?: duration
                }
                "time" -> {
                    // A missing or non-numeric time keeps the last position.
                    moved(obj["time"]?.jsonPrimitive?.doubleOrNull ?: currentTime)
                    // A missing "playing" flag counts as paused.
                    val nowPlaying = obj["playing"]?.jsonPrimitive?.booleanOrNull ?: false
                    if (nowPlaying != isPlaying) {
                        isPlaying = nowPlaying
                        onPlayingChanged?.invoke(nowPlaying)
                    }
                    // This runs after onPlayingChanged, and never while paused.
                    if (nowPlaying) onTime?.invoke(currentTime)
                }
                "state" -> {
                    // Unlike "time", this reports the position even while paused.
                    moved(obj["time"]?.jsonPrimitive?.doubleOrNull ?: currentTime)
                    onTime?.invoke(currentTime)
                }
                "error" -> {
                    // A missing or non-integer code becomes 0, which gets the general message.
                    val code = obj["code"]?.jsonPrimitive?.intOrNull ?: 0
                    errorMessage = when (code) {
                        // 101/150/153: the video can't be played embedded in this app.
                        101, 150, 153 -> "This video can't be played inside other apps. " +
                            "Find your own copy of the song to play it here."
                        else -> "The video couldn't be played. Check your connection, " +
                            "or find your own copy of the song."
                    }
                }
            }
        }
    }

    /**
     * Keeps currentTime and clock in step. StateFlow does not re-emit an unchanged value.
     */
    private fun moved(time: Double) {
        currentTime = time
        _clock.value = time
    }

    // Scripts are only sent while a video is loaded.
    private fun run(script: String) {
        if (loadedVideoID != null) VideoBrowser.run(this, script)
    }

    /**
     * Negative times are clamped, so seek(-2.5) sends "seek(0.0)".
     */
    fun seek(time: Double) = run("seek(${maxOf(0.0, time)})")

    fun play() = run("play()")

    fun pause() = run("pause()")

    /** Asks the player to change its playback speed. */
    fun setRate(rate: Float) = run("setRate($rate)")

    /** Pauses, forgets the loaded video and blanks the browser. */
    fun stop() {
        // Pause must go out before the ID is cleared, because run drops every script once
        // loadedVideoID is null.
        pause()
        loadedVideoID = null
        VideoBrowser.blank(this)
    }

    /** Same as [stop]. */
    fun release() = stop()
}
