/*
 * Progress of chunked work; the fraction treats zero total chunks as complete.
 */
package biz.evvifen.riffalong.core

data class SeparationProgress(val completedChunks: Int, val totalChunks: Int) {
    val fraction: Double
        get() = if (totalChunks == 0) 1.0 else completedChunks.toDouble() / totalChunks
}
