package biz.evvifen.riffalong.core

import kotlinx.serialization.Serializable

/**
 * A user-entered correction to one word, keyed by the word's original start time
 * (rounded to milliseconds).
 */
@Serializable
data class WordFix(val start: Double, val text: String) {
    companion object {
        /** The key for a word starting at [time] seconds: the time in whole milliseconds. */
        internal fun key(time: Double): Long = (time * 1000).rounded().toLong()
    }
}
