package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.sync.native_.TransferProgress

/**
 * Forwards transfer progress to [report] as a fraction, only once it has advanced by at least
 * 0.01 since the last report or the transfer is complete.
 */
internal class Progress(private val report: (Double) -> Unit) : TransferProgress {
    private var last = 0.0
    override fun onProgress(received: ULong, total: ULong) {
        // Skips a zero total, which would make the fraction NaN or infinite.
        if (total == 0UL) return
        val fraction = received.toDouble() / total.toDouble()
        // With last at 0.42, 0.425 is skipped and 0.43 reported; 1.0 always reports.
        if (fraction - last >= 0.01 || fraction == 1.0) {
            last = fraction
            report(fraction)
        }
    }
}
