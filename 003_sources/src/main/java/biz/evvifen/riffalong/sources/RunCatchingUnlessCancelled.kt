package biz.evvifen.riffalong.sources

import java.util.concurrent.CancellationException

/** Runs `block`, returning null if it throws an exception, but rethrowing
 *  CancellationException. */
inline fun <T> runCatchingUnlessCancelled(block: () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    // Rethrowing keeps coroutine cancellation from turning into a null result.
    throw e
} catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
    null
}
