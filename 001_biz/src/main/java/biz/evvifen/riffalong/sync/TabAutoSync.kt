package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.core.TabAligner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bridges the alignment engine to a parsed tab and its stems: picks up one onset
 * list per track, reads the matching stems over the window alignment can shift by,
 * and hands the lot to [TabAligner].
 */
object TabAutoSync {
    /** Alignment window handed to [TabAligner], in seconds. */
    const val WINDOW = 60.0

    /**
     * Offsets the aligner may try, in seconds: up to a full window early, or 30 s late.
     */
    private val offsetRange = -WINDOW .. 30.0

    /**
     * Pick up one onset list per track and read the matching stems, then let the
     * aligner weigh them.
     */
    suspend fun align(
        onsets: Map<String, List<Double>>,
        stems: Map<String, File>,
    ): TabAligner.Result? = withContext(Dispatchers.Default) {
        // Covers the window plus the earliest offset with 10 s to spare: 60 + 60 + 10 = 130 s of
        // audio.
        val seconds = WINDOW - offsetRange.start + 10

        val tabOnsets = HashMap<String, List<Double>>()
        val audio = HashMap<String, FloatArray>()
        // Each successful read overwrites this, so the last stem read sets the rate. The default
        // stands only when nothing was read.
        var sampleRate = 44100.0

        // Sum the named stems over the first [seconds] of audio, taking the sample
        // rate of the first one read. Null when none of them could be read.
        fun read(names: List<String>): FloatArray? {
            val files = names.mapNotNull(stems::get)
            val wavs = files.mapNotNull { readMono(it, 0.0, seconds) }
            val first = wavs.firstOrNull() ?: return null
            sampleRate = first.second
            return wavs.drop(1).fold(first.first) { acc, wav -> sum(acc, wav.first) }
        }

        // Each track is matched against the stem of the same name.
        for (track in listOf("drums", "bass", "vocals")) {
            val notes = onsets[track] ?: continue
            // A track is kept only when it has both onsets and readable audio, so tabOnsets and
            // audio always share the same keys.
            read(listOf(track))?.let { tabOnsets[track] = notes; audio[track] = it }
        }
        if (stems["guitar"] != null) {
            onsets["guitar"]?.let { notes ->
                read(listOf("guitar"))
                    ?.let { tabOnsets["guitar"] = notes; audio["guitar"] = it }
            }
            // Keys are matched against the piano and other stems summed together.
            onsets["keys"]?.let { notes ->
                read(listOf("piano", "other"))
                    ?.let { tabOnsets["keys"] = notes; audio["keys"] = it }
            }
        } else {
            // No guitar stem, so guitar and keys notes are matched together
            // against the other stem.
            val notes = ((onsets["guitar"] ?: emptyList()) + (onsets["keys"] ?: emptyList())).sorted()
            // Skips reading the other stem when neither guitar nor keys has notes.
            if (notes.isNotEmpty()) {
                read(listOf("other"))
                    ?.let { tabOnsets["other"] = notes; audio["other"] = it }
            }
        }

        TabAligner.align(tabOnsets.mapValues { it.value.toDoubleArray() }, audio, sampleRate,
            WINDOW, offsetRange)
    }
}
