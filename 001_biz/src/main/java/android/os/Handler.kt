package android.os

import javax.swing.SwingUtilities
import javax.swing.Timer

class Handler(looper: Looper) {
    /** The delayed blocks' timers that haven't fired yet, so removeCallbacks can stop them. */
    private val waiting = HashMap<Runnable, MutableList<Timer>>()

    fun post(block: Runnable): Boolean {
        SwingUtilities.invokeLater(block)
        return true
    }

    fun postDelayed(block: Runnable, delayMillis: Long): Boolean {
        // The delay is narrowed to Int milliseconds; the one-shot timer runs the block once on the
        // Swing event thread.
        lateinit var timer: Timer
        timer = Timer(delayMillis.toInt()) {
            synchronized(waiting) { waiting[block]?.let { if (it.remove(timer) && it.isEmpty()) waiting.remove(block) } }
            block.run()
        }.apply { isRepeats = false }
        synchronized(waiting) { waiting.getOrPut(block) { mutableListOf() }.add(timer) }
        timer.start()
        return true
    }

    /** Stops every delayed run of [block] that hasn't started yet. */
    fun removeCallbacks(block: Runnable) {
        synchronized(waiting) { waiting.remove(block) }?.forEach { it.stop() }
    }
}
