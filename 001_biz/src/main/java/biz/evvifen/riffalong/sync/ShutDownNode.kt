package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.sync.native_.SyncNode

/**
 * Shuts [running] down, ignoring any failure, and closes it either way.
 */
private suspend fun shutDownNode(running: SyncNode) {
    runCatching { running.shutdown() }
    // Close runs even when shutdown throws.
    running.close()
}
