/*
 * Sends editing commands to the RiffalongEditor script and holds the last state it reported, as
 * Compose state. Each command method builds a call string and hands it to run, which clears notice
 * and does nothing when the tab provider returns null. State comes back separately: reported
 * parses a JSON body into canUndo, canRedo and a Caret, and reset clears all of it. The tab lambda
 * is called again for every command, so the controller used can change between calls.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.evvifen.riffalong.tabs.TabController
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Host-side state of the tab editor: it sends commands to the RiffalongEditor script
 * through the tab controller and keeps the latest state reported back from it.
 */
class TabEditor(private val tab: () -> TabController?) {
    /**
     * caret, canUndo and canRedo are written only by reported and reset, while error and notice
     * can also be set from outside.
     */
    var caret: Caret? by mutableStateOf(null); private set
    var canUndo: Boolean by mutableStateOf(false); private set
    var canRedo: Boolean by mutableStateOf(false); private set
    var error: String? by mutableStateOf(null)
    var notice: String? by mutableStateOf(null)

    private fun run(script: String) {
        // Clearing notice here means a notice lasts only until the next command, even when no tab
        // is available to run it.
        notice = null
        tab()?.runScript("RiffalongEditor.$script")
    }

    /**
     * A null tabTime is written as the literal null, so setMode(true, null) runs
     * RiffalongEditor.setMode(true, null) and a tabTime of 1.5 gives setMode(true, 1.5).
     */
    fun setMode(on: Boolean, tabTime: Double?) = run("setMode($on, ${tabTime ?: "null"})")
    fun setFret(string: Int, fret: Int) = run("setFret($string, $fret)")
    fun moveToString(string: Int) = run("moveToString($string)")
    fun deleteNotes() = run("deleteNotes()")
    fun toggle(technique: String) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled
        // again; it's is sent as toggle('it\'s').
        val t = technique.replace("\\", "\\\\").replace("'", "\\'")
        run("toggle('$t')")
    }
    fun setDuration(value: Int) = run("setDuration($value)")
    fun toggleDot() = run("toggleDot()")
    fun toggleRest() = run("toggleRest()")
    fun insertBeat() = run("insertBeat()")
    fun deleteBeat() = run("deleteBeat()")
    fun undo() = run("undo()")
    fun redo() = run("redo()")

    /** Forwards a key press with its modifier flags to the editor script. */
    fun key(key: String, mod: Boolean, shift: Boolean, alt: Boolean, ctrlOnly: Boolean = false) {
        // Same escaping as toggle, so a key of ' is sent as key('\'', ...).
        val k = key.replace("\\", "\\\\").replace("'", "\\'")
        run("key('$k', $mod, $shift, $alt, $ctrlOnly)")
    }

    /** Clears all editor state. */
    fun reset() {
        caret = null; canUndo = false; canRedo = false; error = null; notice = null
    }

    /** Applies a state report sent by the editor script. */
    fun reported(body: JsonObject) {
        // A missing, null or non-boolean value gives false.
        canUndo = (body["canUndo"] as? JsonPrimitive)?.booleanOrNull == true
        canRedo = (body["canRedo"] as? JsonPrimitive)?.booleanOrNull == true
        // caret becomes null when the report has no caret object. Optional fret, pitch, end and
        // time stay null when absent, while int fields fall back to 0. techniques keeps only the
        // names whose value is true, so {"bend": true, "slide": false} yields {"bend"}.
        caret = (body["caret"] as? JsonObject)?.let { c ->
            Caret(
                bar = c.int("bar"), beat = c.int("beat"), beats = c.int("beats"),
                string = c.int("string"), strings = c.int("strings"),
                tuning = (c["tuning"] as JsonArray).map { it.jsonPrimitive.intOrNull ?: 0 },
                fret = (c["fret"] as? JsonPrimitive)?.intOrNull,
                pitch = (c["pitch"] as? JsonPrimitive)?.intOrNull,
                notes = (c["notes"] as JsonArray).map {
                    Caret.BeatNote(it.jsonObject.int("string"), it.jsonObject.int("fret"), it.jsonObject.int("pitch"))
                },
                before = (c["before"] as? JsonArray)?.map {
                    // Unlike notes, before and after may be absent and then become empty lists.
                    Caret.BeatNote(it.jsonObject.int("string"), it.jsonObject.int("fret"), it.jsonObject.int("pitch"))
                } ?: emptyList(),
                after = (c["after"] as? JsonArray)?.map {
                    Caret.BeatNote(it.jsonObject.int("string"), it.jsonObject.int("fret"), it.jsonObject.int("pitch"))
                } ?: emptyList(),
                end = (c["end"] as? JsonPrimitive)?.doubleOrNull,
                duration = c.int("duration"),
                dots = c.int("dots"),
                rest = (c["rest"] as? JsonPrimitive)?.booleanOrNull == true,
                techniques = (c["techniques"] as? JsonObject)
                    ?.filterValues { (it as? JsonPrimitive)?.booleanOrNull == true }
                    ?.keys ?: emptySet(),
                time = (c["time"] as? JsonPrimitive)?.doubleOrNull,
                range = c.int("range"),
                barFill = c.int("barFill"),
            )
        }
    }

    /**
     * A missing, non-numeric or out-of-Int-range value reads as 0, so an absent bar looks the same
     * as bar 0.
     */
    private fun JsonObject.int(key: String): Int =
        (this[key] as? JsonPrimitive)?.intOrNull ?: 0
}
