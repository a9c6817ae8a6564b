/*
 * Runs the store's refresh every time it is called, with no check of its own first.
 */
package biz.evvifen.riffalong.pro

suspend fun ProStore.refreshIfStale() {
    refresh()
}
