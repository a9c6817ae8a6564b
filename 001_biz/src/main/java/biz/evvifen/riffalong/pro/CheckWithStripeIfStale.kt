/*
 * Runs the store's checkWithStripe every time it is called, with no check of its own first.
 */
package biz.evvifen.riffalong.pro

suspend fun ProStore.checkWithStripeIfStale() {
    checkWithStripe()
}
