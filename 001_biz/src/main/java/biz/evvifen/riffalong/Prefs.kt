package biz.evvifen.riffalong

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import biz.evvifen.riffalong.practice.Instrument
import biz.evvifen.riffalong.tutorial.Tutorial
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Preferences store backed by observable Compose state, so settings persist across launches. */
object Prefs {
    /**
     * Must be set by init before any property is read or written, or the lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences
    private val states = HashMap<String, MutableState<Any?>>()

    /**
     * Call once at startup, before Compose first reads a setting.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /**
     * Each key gets a single MutableState, created on first access. Later reads come from it, so
     * each key is read from disk only once per process, and a key must belong to only one delegate
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> state(key: String, initial: () -> T) =
        states.getOrPut(key) { mutableStateOf(initial() as Any?) } as MutableState<T>

    private fun string(key: String, default: String) = object :
        ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String =
            state(key) { prefs.getString(key, default) ?: default }.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            // The state is updated first so recomposition sees the new value right away. apply()
            // writes to disk asynchronously.
            state(key) { value }.value = value; prefs.edit().putString(key, value).apply() }
    }

    private fun bool(key: String, default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
            state(key) { prefs.getBoolean(key, default) }.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            state(key) { value }.value = value; prefs.edit().putBoolean(key, value).apply() }
    }

    private fun int(key: String, default: Int) = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Int =
            state(key) { prefs.getInt(key, default) }.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            state(key) { value }.value = value; prefs.edit().putInt(key, value).apply() }
    }

    // Doubles are stored as their raw long bits.
    private fun double(key: String, default: Double) = object : ReadWriteProperty<Any?, Double> {
        // SharedPreferences has no double type, so the value is stored as a Long holding its bits.
        // The default is encoded the same way so an unset key decodes back to it exactly.
        override fun getValue(thisRef: Any?, property: KProperty<*>): Double =
            state(key) { java.lang.Double.longBitsToDouble(prefs.getLong(key, java.lang.Double.doubleToRawLongBits(default))) }.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double) {
            // Both the get and set paths must use the same raw-bits conversion, or stored values
            // will not round-trip.
            state(key) { value }.value = value
            prefs.edit().putLong(key, java.lang.Double.doubleToRawLongBits(value)).apply() }
    }

    /** Saved instrument name; see [getInstrumentValue]. */
    var instrument by string("player.instrument", "")
    /** Saved guitar style. */
    var guitarStyle by string("player.guitarStyle", "")

    /** Library grouping and sort order. */
    var grouping by string("library.grouping", "Songs")
    var sort by string("library.sort", "Recently Added")

    /** First-run tutorial position. */
    var tutorialStep by int("tutorial.step", Tutorial.NOT_STARTED)

    /** The saved instrument, falling back to guitar when it is unknown. */
    fun getInstrumentValue(): Instrument = Instrument.from(instrument) ?: Instrument.Guitar
    /** Whether the player controls are collapsed. */
    var controlsCollapsed by bool("player.controlsCollapsed", false)

    /** Whether the tutorial songs have been added. */
    var tutorialSongsAdded by bool("tutorial.songsAdded", false)

    /** Practice count-in and metronome switches. */
    var countIn by bool("practice.countIn", false)
    var metronome by bool("practice.metronome", false)
    /** Listen to the passage first, then play it. */
    var listenThenPlay by bool("practice.listenThenPlay", false)

    /** The speed trainer: on/off, start speed, end speed, step size, and runs between steps. */
    var trainerOn by bool("trainer.on", false)
    var trainerStart by double("trainer.start", 0.60)
    var trainerEnd by double("trainer.end", 1.0)
    var trainerStep by double("trainer.step", 0.05)
    var trainerEvery by int("trainer.every", 2)

    var tabExplainersShown by int("tabs.explainerShown", 0)

    /** Whether chords are shown in simplified form. */
    var simpleChords by bool("chords.simple", true)
    var chordLaneShown by bool("chords.lane", true)
    /** Tab font scale. */
    var tabSize by double("size.tab", 1.0)
    /** Chord font scale. */
    var chordSize by double("size.chords", 1.0)

    /** Words added automatically. */
    var wordsAutomatic by string("words.automatic", "")
    var showSwearWords by bool("words.swearWords", false)

    /** Shared edits. */
    var sharedEdits by string("edits.shared", "")
}
