package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Waits for [previousRun] to end, then runs sync cycles 30 seconds apart while the scope is active.
 * The first cycle runs at once.
 */
private suspend fun CoroutineScope.startSyncLoop(previousRun: Job?, sync: LibrarySync) {
    // Wait for the previous run to finish.
    previousRun?.join()

    // Debug builds check the sign-in first.
    if (BuildConfig.DEBUG) sync.signInForCheck()

    // Starts false so the first cycle runs without waiting.
    var nextCycleNeedsWaiting = false
    while (true) {
        if (nextCycleNeedsWaiting) {
            // The 30 seconds count from the end of the previous cycle.
            delay(30_000L)
            nextCycleNeedsWaiting = false
        }
        // Checked before each cycle, so a cancelled scope starts no more cycles.
        if (!isActive) return
        sync.cycle()
        nextCycleNeedsWaiting = true
    }
}
