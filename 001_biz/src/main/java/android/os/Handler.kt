package android.os

import javax.swing.SwingUtilities
import javax.swing.Timer

class Handler(looper: Looper) {
    fun post(block: Runnable): Boolean {
        SwingUtilities.invokeLater(block)
        return true
    }

    fun postDelayed(block: Runnable, delayMillis: Long): Boolean {
        // The delay is narrowed to Int milliseconds; the one-shot timer runs the block once on the
        // Swing event thread.
        Timer(delayMillis.toInt()) { block.run() }.apply {
            isRepeats = false
            start()
        }
        return true
    }

    fun removeCallbacks(block: Runnable) = Unit
}
