/*
 * Reads part of a WAV file as mono samples plus its sample rate, and adds sample arrays pairwise.
 */
package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.audio.WavFile
import java.io.File

// Shared audio helpers for sync.
internal fun readMono(file: File, from: Double = 0.0, to: Double? = null): Pair<FloatArray, Double>? {
    val wav = runCatching { WavFile.open(file) }.getOrNull() ?: return null
    val s = (from * wav.sampleRate).toLong().coerceAtLeast(0)
    val e = to?.let { (it * wav.sampleRate).toLong() } ?: wav.frameCount.toLong()
    val n = (minOf(e, wav.frameCount.toLong()) - s).toInt()
    // A range starting at or past the file's end gives null, as does a failed open.
    if (n <= 0) return null
    return wav.readMono(s, n) to wav.sampleRate.toDouble()
}

internal fun sum(a: FloatArray, b: FloatArray): FloatArray {
    val n = minOf(a.size, b.size)
    return FloatArray(n) { a[it] + b[it] }
}
