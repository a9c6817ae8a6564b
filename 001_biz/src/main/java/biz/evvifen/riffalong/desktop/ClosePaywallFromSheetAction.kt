/*
 * A no-argument callback that closes the paywall sheet, like the plain close action.
 */
package biz.evvifen.riffalong.desktop

internal class ClosePaywallFromSheetAction : () -> Unit {
    override fun invoke() {
        closePaywallSheet()
    }
}
