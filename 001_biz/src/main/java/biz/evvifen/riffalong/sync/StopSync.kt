package biz.evvifen.riffalong.sync

import kotlinx.coroutines.Job

/**
 * Waits for [running] to finish, then takes us off the network.
 */
private suspend fun stopSync(running: Job, sync: LibrarySync) {
    running.join()

    // Runs only after the running job has ended.
    sync.leaveNetwork()
}
