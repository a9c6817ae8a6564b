package biz.evvifen.riffalong.tabs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.desktop.ScoreView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hosts a ScoreView for tab rendering, and relays between it and the app.
 * The displayed tab time is converted to and from audio time through the time map.
 */
class TabController(context: Context) {
    /** The shared score view. */
    val view: ScoreView = ScoreView.shared(context.assets.root)

    var tracks by mutableStateOf<List<TrackInfo>>(emptyList())
        private set
    /** Which tracks are actually drawn. */
    var shownTracks by mutableStateOf<List<Int>>(emptyList())
        private set
    var title by mutableStateOf("")
        private set
    var album by mutableStateOf("")
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /** The note last picked in the viewer. */
    var pickedNote by mutableStateOf<PickedNote?>(null)
        private set
    /** Whether note editing is on. */
    var isEditingNotes by mutableStateOf(false)
        private set
    var barCount by mutableStateOf(0)
        private set
    /** The selected bars. */
    var selection by mutableStateOf<BarSelection?>(null)
        private set

    /** Maps displayed tab time to audio time, and back. */
    var timeMap by mutableStateOf(TabTimeMap())
    /** A tap at this audio time, waiting to be fixed to a bar by the renderer. */
    var syncAudioTime by mutableStateOf<Double?>(null)
        private set

    private val main = Handler(Looper.getMainLooper())
    /** Whether the viewer has reported that it is ready. */
    private var isReady = false
    /** Scripts held until the viewer can run them. */
    private val pendingScript = mutableListOf<String>()
    /** Called when a logic pedal is pressed. */
    var onPedal: ((String) -> Unit)? = null

    /** Messages of a type not handled here. */
    var onOther: ((JsonObject) -> Unit)? = null
    /** Receives the edited file from the viewer. */
    var onEdited: ((ByteArray) -> Unit)? = null
    /** Asks the app to seek to an audio time. */
    var onSeekRequest: ((Double) -> Unit)? = null
    /** A sync tap: the tapped audio time, the tab time sought, and the bar, if given. */
    var onSyncTap: ((Double, Double, Int?) -> Unit)? = null

    /**
     * Kept in a field so release() can check by identity whether the view still points here.
     */
    private val listener: (String) -> Unit = { json ->
        // Handled on the main thread; anything that is not a JSON object is ignored.
        val msg = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
        if (msg != null) main.post { handle(msg) }
    }

    init {
        view.onMessage = listener
        // Sends what was held back once the viewer is on screen.
        view.onShown = { flush() }
    }

    /** Renders a loaded tab. */
    fun loadTab(data: ByteArray) {
        // NO_WRAP keeps the text on one line, as the single-quoted JS literal needs.
        val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
        // The old tab's tracks go until the page reports the new one, so every load reports anew.
        tracks = emptyList()
        run("Guitaraoke.loadBase64('$b64')")
    }

    fun showTracks(indices: List<Int>) = run("Guitaraoke.showTracks([${indices.joinToString(",")}])")

    /** Moves the viewer to this audio time, through the time map. Sent directly, not queued. */
    fun setTime(audioTime: Double) {
        // Dropped rather than queued when the viewer cannot run, so only later calls take effect.
        if (!canRun) return
        // Tab time is in seconds and the viewer takes milliseconds; a mapped time before the tab
        // starts is clamped, so -0.3 s is sent as 0.
        val ms = maxOf(0.0, timeMap.tabTime(audioTime) * 1000)
        view.run("Guitaraoke.setTime($ms)")
    }

    fun setPlaying(playing: Boolean) = run("Guitaraoke.setPlaying($playing)")
    fun setSpeed(rate: Float) = run("Guitaraoke.setSpeed($rate)")
    /**
     * The size is scaled down before it is sent: 1.0 is sent as 0.9.
     */
    fun setScale(size: Double) = run("Guitaraoke.setScale(${size * 0.9})")

    /** Note onset times reported by the viewer for the given time, by key. */
    suspend fun noteOnsets(seconds: Double): Map<String, List<Double>> {
        val raw = evaluate("Guitaraoke.noteOnsets($seconds)") as? JsonObject ?: return emptyMap()
        return raw.mapValues { (_, v) -> (v as? JsonArray)?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: emptyList() }
    }

    /** The viewer's beat times. */
    suspend fun beatTimes(): List<Double> = (evaluate("Guitaraoke.beatTimes()") as? JsonArray)
        ?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: emptyList()

    /** Every bar, where it starts and where it ends. */
    suspend fun barTimes(): List<PlayedBar> = (evaluate("Guitaraoke.barTimes()") as? JsonArray)
        ?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            PlayedBar(
                o["time"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null,
                o["end"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null,
                o["bar"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            )
        } ?: emptyList()

    /** The song's sections, with their bar, name and time. */
    suspend fun sections(): List<TabSection> = (evaluate("Guitaraoke.sections()") as? JsonArray)
        ?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            TabSection(
                o["bar"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                o["name"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                o["time"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            )
        } ?: emptyList()

    /** Turns note editing on and off. Turning it off drops the picked note. */
    fun editNotes(on: Boolean) {
        isEditingNotes = on
        if (!on) pickedNote = null
        run("Guitaraoke.setEditing($on)")
    }

    /** Applies an edit to the picked note; true when the viewer reports it done. */
    suspend fun editNote(op: String, value: Int = 0): Boolean {
        if (!canRun) return false
        // Any result other than exactly "true", including null, counts as failure.
        return evaluateRaw("Guitaraoke.editNote('$op', $value)") == "true"
    }

    /** Selects a range of bars, or clears the selection. It is cleared when the notation is replaced. */
    fun select(bars: IntRange?) {
        if (bars != null) run("Guitaraoke.select(${bars.first}, ${bars.last})")
        else run("Guitaraoke.select(null)")
        // The local selection is set at once; a later "selection" message from the viewer
        // overwrites it.
        selection = bars?.let { BarSelection(it) }
    }

    /** Pulses the viewer. Sent directly, not queued. */
    fun pulse(strong: Boolean) {
        // Like setTime, dropped rather than queued.
        if (!canRun) return
        view.run("Guitaraoke.pulse($strong)")
    }

    /** Marks the given bar ranges as tricky. */
    fun showTricky(ranges: List<IntRange>) {
        // Bar ranges are sent as inclusive pairs: 3..5 and 8..8 become [[3,5],[8,8]].
        run("Guitaraoke.setTricky([${ranges.joinToString(",") { "[${it.first},${it.last}]" }}])")
    }

    /** The audio time of a tap being turned into a sync point, until the tab seek it causes arrives. */
    fun beginSync(audioTime: Double) { syncAudioTime = audioTime }

    fun cancelSync() { syncAudioTime = null }

    /** Detaches so the next owner can take it over. */
    fun release() {
        // Only clears the handler if it is still this controller's listener, so a newer owner's
        // handler is left in place. A no-op is set rather than null.
        if (view.onMessage === listener) view.onMessage = { }
    }

    /** Whether scripts can reach the viewer now. */
    private val canRun: Boolean get() = isReady && view.isOnScreen()

    /** Queued rather than sent while the viewer cannot run. */
    private fun run(script: String) {
        if (!canRun) { pendingScript.add(script); return }
        view.run(script)
    }

    /** Replays what was held back. */
    private fun flush() {
        if (!canRun) return
        // The list is copied and emptied before replay, so each held script is sent once, in the
        // order it was queued.
        pendingScript.toList().also { pendingScript.clear() }.forEach { view.run(it) }
    }

    /** Runs a JS expression in the viewer, with a result or null when there is none yet. */
    private suspend fun evaluate(expression: String): JsonElement? {
        // Until a "loaded" message fills tracks, every query returns null, and callers fall back
        // to empty results.
        if (!canRun || tracks.isEmpty()) return null
        // Stringified in JS; the result arrives as a JSON string literal, so it is parsed twice.
        val raw = evaluateRaw("JSON.stringify($expression)") ?: return null
        val text = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
            as? JsonPrimitive ?: return null
        // Only a JSON string literal is accepted from the first parse; anything else, or text that
        // then fails to parse, gives null.
        return if (!text.isString) null else runCatching { Json.parseToJsonElement(text.content) }.getOrNull()
    }

    private suspend fun evaluateRaw(script: String): String? = view.evaluate(script)

    /** Runs a script in the viewer, queued until it can run. */
    fun runScript(script: String) = run(script)

    /** Reacts to a message from the viewer. */
    private fun handle(msg: JsonObject) {
        when (msg["type"]?.jsonPrimitive?.content) {
            "ready" -> {
                isReady = true
                flush()
            }
            "loaded" -> {
                errorMessage = null
                title = msg.string("title").orEmpty()
                album = msg.string("album").orEmpty()
                barCount = msg.int("barCount") ?: 0
                selection = null
                pickedNote = null
                // Re-applies editing to the newly loaded notation.
                if (isEditingNotes) run("Guitaraoke.setEditing(true)")
                // Entries without an index are dropped; a track without a name is labelled
                // one-based, so index 0 becomes "Track 1".
                tracks = (msg["tracks"] as? JsonArray)?.mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    val index = o.int("index") ?: return@mapNotNull null
                    TrackInfo(
                        id = index,
                        name = o.string("name") ?: "Track ${index + 1}",
                        isPercussion = o["isPercussion"]?.jsonPrimitive?.booleanOrNull ?: false,
                        tuning = (o["tuning"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }
                            ?: emptyList<Int>(),
                        program = o.int("program")
                    )
                } ?: emptyList()
            }
            "error" -> errorMessage = msg.string("message")
            "rendered" -> shownTracks = (msg["tracks"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.intOrNull } ?: shownTracks
            "seek" -> {
                // A seek without a time is ignored; return leaves handle().
                val t = msg["timeMs"]?.jsonPrimitive?.doubleOrNull ?: return
                // During a sync, this tab time is paired with the tapped audio time instead of applied.
                syncAudioTime?.let {
                    // Cleared before the callback, so each tap pairs with only one seek.
                    syncAudioTime = null
                    onSyncTap?.invoke(it, t / 1000, msg.int("bar"))
                    return
                }
                // The viewer's milliseconds become seconds before mapping back to audio time.
                onSeekRequest?.invoke(timeMap.audioTime(t / 1000))
            }
            "pedal" -> msg.string("action")?.let { onPedal?.invoke(it) }
            "selection" -> {
                val a = msg.int("firstBar")
                val b = msg.int("lastBar")
                // Both bounds are needed; if firstBar > lastBar the range is empty but still kept.
                selection = if (a != null && b != null) BarSelection(a..b) else null
            }
            "note" -> {
                val string = msg.int("string")
                val fret = msg.int("fret")
                val pitch = msg.int("pitch")
                val tuning = (msg["tuning"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }
                // A note missing any of these fields clears the picked note.
                if (string == null || fret == null || pitch == null || tuning == null) {
                    pickedNote = null
                } else {
                    pickedNote = PickedNote(
                        string, fret, pitch, tuning, msg.int("bar") ?: 0,
                        msg["time"]?.jsonPrimitive?.doubleOrNull,
                        (msg["others"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull } ?: emptyList()
                    )
                }
            }
            "edited" -> {
                msg.string("base64")?.let { onEdited?.invoke(Base64.decode(it, Base64.DEFAULT)) }
            }
            else -> onOther?.invoke(msg)
        }
    }

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }

    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull

    /** One track of the loaded tab. */
    data class TrackInfo(
        val id: Int,
        val name: String,
        val isPercussion: Boolean,
        val tuning: List<Int>,
        val program: Int? = null
    ) {
        /** The shift every string shares from standard, in semitones, when it is nonzero and at most six. */
        val uniformTuningShift: Int?
            get() {
                // Standard tunings here are listed highest string first. For six strings, [62, 57,
                // 53, 48, 43, 38] gives a shift of -2.
                val standard = when (tuning.size) {
                    6 -> listOf(64, 59, 55, 50, 45, 40)
                    7 -> listOf(64, 59, 55, 50, 45, 40, 35)
                    4 -> listOf(43, 38, 33, 28)
                    5 -> listOf(43, 38, 33, 28, 23)
                    else -> return null
                }
                // Every string must share one shift; mixed shifts, such as a single dropped
                // string, give null.
                val shift = tuning.zip(standard).map { (a, b) -> a - b }.toSet().singleOrNull() ?: return null
                // A zero shift or one beyond six semitones either way gives null.
                return shift.takeIf { it != 0 && kotlin.math.abs(it) <= 6 }
            }

        companion object {
            /** Names a tuning, or lists its note names when it has no common name. */
            fun tuningName(strings: List<Int>): String {
                // Here the strings are compared lowest string first. Drop D, [38, 45, 50, 55, 59,
                // 64], gives shifts [-2, 0, 0, 0, 0, 0].
                val standardTuning = listOf(40, 45, 50, 55, 59, 64)
                val shifts = strings.zip(standardTuning).map { (s, t) -> s - t }
                // A uniform shift without one of the four names, such as +2, falls back to listing
                // note names.
                return if (strings.size == 6 && shifts.all { it == shifts[0] })
                    when (shifts[0]) {
                        0 -> "Standard tuning"
                        -1 -> "Half step down"
                        -2 -> "Whole step down"
                        +1 -> "Half step up"
                        else -> null
                    } ?: strings.joinToString(" ") { PickedNote.noteName(it).takeWhile { c -> !c.isDigit() } }
                else if (strings.size == 6 && shifts[0] == -2 && shifts.drop(1).all { it == 0 })
                    "Drop D"
                else
                    strings.joinToString(" ") { PickedNote.noteName(it).takeWhile { c -> !c.isDigit() } }
            }
        }
    }
}
