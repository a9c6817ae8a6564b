/*
 * Renders the music sources page: a title bar whose action pops the page, then one row per stored
 * account with a disconnect menu, followed by fixed label and web rows.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// Sources page: a title bar and a scrolling list of the connected music source accounts.
@Composable
fun ColumnScope.SourcesPage(model: AddSongModel) {
    val store = model.state.sources.store
    // Collected as state, so the account rows recompose whenever the store's account list changes.
    val accounts = store.accounts.collectAsState()
    // Deeper in the page stack the title offers "Back", otherwise "Done"; both pop the page.
    if (model.pages.size > 1) { PageTitle("Music sources", "Back", model::back, Icons.chevronLeft) } else { PageTitle("Music sources", "Done", model::back) }
    ScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
        for (account in accounts.value) {
            // Keyed by account id, so the disconnected flag stays with its account rather than its
            // list position.
            var didDisconnect by remember(account.id) { mutableStateOf(false) }
            // The shown name falls back from email to display name to id.
            ConnectionRow(GithubIcon, account.kind.desktopPlatformServiceLabel(), account.email ?: account.displayName ?: account.id, if (!didDisconnect) "Connected" else "Disconnected") {
                // The flag is set before removal, so the row reads Disconnected for as long as it
                // stays listed.
                TextMenuItem(text = "Disconnect") { didDisconnect = true; store.remove(account.id) }
            }
        }
        ConnectionRow(LabelServiceIcon, "iTunes label", "2 releases found on x-ray and pottery sherds.") {
        }
        // The range 0..1 yields two rows, whose URLs end in 1 and 2.
        for (idx in 0..1) {
            ConnectionRow(Symbols.Web, "Web", "https://example.com/playlist/${idx + 1}") {
            }
        }
    }
}
