package biz.evvifen.riffalong.separation

import android.content.Context

/**
 * Callers may call start and stop at any time; neither holds state.
 */
object SeparationService {
    // Both calls are no-ops here.
    fun start(context: Context) {}
    fun stop(context: Context) {}
}
