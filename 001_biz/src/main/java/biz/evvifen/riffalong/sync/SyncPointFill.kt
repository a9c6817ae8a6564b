package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.core.BeatTracker
import biz.evvifen.riffalong.core.SyncPoint
import biz.evvifen.riffalong.core.SyncPointFitter
import biz.evvifen.riffalong.core.TabAligner
import biz.evvifen.riffalong.core.TabTimeMap
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Densifies a sparse [TabTimeMap] with beat-aligned sync points, fitted against
 * onsets decoded from the separated stems.
 */
object SyncPointFill {

    /** Last decoded recording, keyed by the smallest stem path. */
    private var cached: Pair<String, Recording>? = null

    /** Null when there are too few beats, no stems or no decodable audio. */
    suspend fun points(
        map: TabTimeMap,
        tabBeats: List<Double>,
        notes: Map<String, List<Double>>,
        stems: Map<String, File>,
    ): List<SyncPoint>? {
        if (tabBeats.size <= 8) return null
        val key = stems.values.map { it.path }.minOrNull() ?: return null
        // The decode is reused only when the smallest stem path matches, and the cache is written
        // only after a decode succeeds.
        val recording = cached?.takeIf { it.first == key }?.second
            ?: withContext(Dispatchers.Default) { read(stems) }?.also { cached = key to it }
            ?: return null
        // Six-stem separation is recognised by the presence of a guitar stem.
        val grouped = group(notes, stems["guitar"] != null)
        return withContext(Dispatchers.Default) { fill(map, tabBeats, grouped, recording) }
    }

    internal class Recording(val envelope: FloatArray, val flux: Map<String, FloatArray>)

    internal fun fill(
        map: TabTimeMap,
        tabBeats: List<Double>,
        notes: Map<String, List<Double>>,
        recording: Recording,
    ): List<SyncPoint>? {
        var synthetic: SyncPoint? = null
        /**
         * Anchors are sorted so that neighbours and first/last follow tab order.
         */
        val anchors = map.manualPoints.sortedBy { it.tabTime }.ifEmpty {
            // Without manual points, seed one synthetic anchor at the tab beat nearest
            // to the earliest note plus 8.
            val firstNote = notes.values.mapNotNull { it.firstOrNull() }.minOrNull() ?: return null
            val tabTime = tabBeats.minBy { abs(it - (firstNote + 8)) }
            listOf(SyncPoint(map.audioTime(tabTime), tabTime, automatic = true).also { synthetic = it })
        }

        /**
         * Upper median of the tab beat gaps, e.g. 0.5 s gives 120 bpm. The 0.05 floor caps tempo
         * at 1200 bpm.
         */
        val med = tabBeats.zipWithNext { a, b -> b - a }.sorted().let { it[it.size / 2] }
        var bpm = 60.0 / maxOf(med, 0.05)
        val span = anchors.last().audioTime - anchors.first().audioTime
        /**
         * Over more than 10 s of anchored audio, tempo is rescaled by the tab-to-audio rate, e.g.
         * 22 s of tab over 20 s of audio gives 1.1 × bpm. A lone anchor has zero span and is left
         * alone.
         */
        if (span > 10) bpm *= (anchors.last().tabTime - anchors.first().tabTime) / span

        val audioBeats = BeatTracker.beats(recording.envelope, bpm)
        if (audioBeats.size <= 8) return null

        return buildList {
            // The seeded anchor goes into the result ahead of the fitted points.
            synthetic?.let { add(it) }
            anchors.forEachIndexed { i, a ->
                // Each anchor covers the tab range halfway to its neighbouring anchors.
                val prev = if (i == 0) Double.NEGATIVE_INFINITY else (anchors[i - 1].tabTime + a.tabTime) / 2
                val next = if (i == anchors.lastIndex) Double.POSITIVE_INFINITY else (a.tabTime + anchors[i + 1].tabTime) / 2
                addAll(SyncPointFitter.fill(
                    tabBeats = tabBeats.toDoubleArray(),
                    tabNotes = notes.mapValues { it.value.toDoubleArray() },
                    flux = recording.flux, audioBeats = audioBeats, anchor = a, range = prev..next,
                ))
            }
        }
    }

    /**
     * Keeps drums, bass and vocals; guitar and keys stay separate with six stems or merge
     * into "other" otherwise. Groups with fewer than 8 notes are dropped.
     */
    private fun group(notes: Map<String, List<Double>>, sixStems: Boolean): Map<String, List<Double>> {
        val out = notes.filterKeys { it in setOf("drums", "bass", "vocals") }.toMutableMap()
        if (sixStems) {
            notes["guitar"]?.let { out["guitar"] = it }
            notes["keys"]?.let { out["keys"] = it }
        } else {
            // Guitar and keys onsets are merged and re-sorted so the combined list stays in time
            // order.
            val pitched = (notes["guitar"].orEmpty() + notes["keys"].orEmpty()).sorted()
            if (pitched.isNotEmpty()) out["other"] = pitched
        }
        // This keeps 8, drops 7.
        return out.filterValues { it.size >= 8 }
    }

    /** Decodes the stems, summed per group into onset flux and overall into an onset envelope. */
    private fun read(stems: Map<String, File>): Recording? {
        val sixStems = stems["guitar"] != null
        val bundles = if (sixStems) mapOf(
            "drums" to listOf("drums"), "bass" to listOf("bass"), "vocals" to listOf("vocals"),
            "guitar" to listOf("guitar"), "keys" to listOf("piano", "other"),
        ) else mapOf(
            "drums" to listOf("drums"), "bass" to listOf("bass"), "vocals" to listOf("vocals"),
            "other" to listOf("other"),
        )
        var mix: FloatArray? = null
        val flux = mutableMapOf<String, FloatArray>()
        var sr = 44100.0
        for ((group, names) in bundles) {
            var sum: FloatArray? = null
            for (name in names) {
                // Missing or undecodable stems are skipped, so a group with none of its stems adds
                // nothing.
                val (mono, rate) = stems[name]?.let(::readMono) ?: continue
                // The sample rate comes from the last stem read and is used for every later group.
                sr = rate
                sum = sum?.let { a -> sum(a, mono) } ?: mono
            }
            val audio = sum ?: continue
            flux[group] = TabAligner.onsetFlux(audio, sr)
            mix = mix?.let { sum(it, audio) } ?: audio
        }
        val m = mix ?: return null
        return Recording(BeatTracker.onsetEnvelope(m, sr), flux)
    }
}
