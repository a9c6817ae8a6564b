/*
 * Priority constants, applied only to the calling thread.
 */
package android.os

object Process {
    const val THREAD_PRIORITY_MORE_FAVORABLE = -1
    const val THREAD_PRIORITY_DEFAULT = 0
    const val THREAD_PRIORITY_LESS_FAVORABLE = 1
    const val THREAD_PRIORITY_BACKGROUND = 10

    fun setThreadPriority(priority: Int) {
        // A positive value, e.g. BACKGROUND 10, maps to Java priority 1; zero or negative maps to
        // 5.
        Thread.currentThread().priority = if (priority > 0) 1 else 5
    }
}
