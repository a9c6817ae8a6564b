/*
 * A no-argument callback that closes the paywall sheet.
 */
package biz.evvifen.riffalong.desktop

internal class ClosePaywallAction : () -> Unit {
    override fun invoke() {
        closePaywallSheet()
    }
}
