/*
 * d and i discard messages and return 0; w and e print to standard error.
 */
package android.util

object Log {
    fun d(tag: String, message: String): Int = 0

    fun i(tag: String, message: String): Int = 0

    fun w(tag: String, message: String, error: Throwable? = null): Int {
        // A cause is appended in parentheses through its toString, e.g. Sync: late
        // (java.io.IOException).
        System.err.println("$tag: $message${if (error != null) " ($error)" else ""}")
        return 0
    }

    fun e(tag: String, message: String, error: Throwable? = null): Int {
        System.err.println("$tag: $message${if (error != null) " ($error)" else ""}")
        return 0
    }
}
