package biz.evvifen.riffalong.desktop

/**
 * Holds no fields because closePaywallSheet needs no arguments.
 */
private class ClosePaywallAction : () -> Unit {
    override fun invoke() {
        closePaywallSheet()
    }
}
