/*
 * Suspends while the Pro store loads its plans; nothing is returned.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.pro.ProStore

internal class PaywallPlansLoadTask {
    suspend fun run() {
        ProStore.loadPlans()
    }
}
