/*
 * A no-argument callback that closes the account sheet for its state.
 */
package biz.evvifen.riffalong.desktop

internal class CloseAccountSheetAction(private val state: DesktopState) : () -> Unit {
    override fun invoke() {
        closeAccountSheet(state)
    }
}
