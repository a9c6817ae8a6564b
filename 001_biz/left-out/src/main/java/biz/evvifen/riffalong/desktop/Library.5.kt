/*
 * Shows a toolbar button that sets a remembered open flag; while the flag is set, a drop-down
 * lists account, page ID and AI rows, and each row updates the shared DesktopState.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.library.Song

// "You" button with its drop-down menu.
@Composable
private fun YouMenu(state: DesktopState) {
    // Remembered across recompositions, so the menu stays shown until the dismiss callback clears
    // it.
    val open = remember { mutableStateOf(false) }
    Box {
        ToolButton(Icons.person, "You", { open.value = true }, modifier = Modifier.probe("you"))
        if (open.value) {
            DropMenu({ open.value = false }, width = 240.dp, true) {
                // With a session, the row shows its email and sets the initial settings section to
                // account; without one, the row opens the Account route instead.
                if (state.session != null) YouRow("account_circle", state.session!!.email) { state.settingsInitialSection = "account" }
                else YouRow("account_circle", "Sign in") { state.open(AppRoutes.Account) }
                YouRow("page3_key", "Page ID") { state.settingsInitialSection = "page" }
                YouRow("dr_tool_ai", "AI credits and keys") { state.settingsInitialSection = "ai" }
            }
        }
    }
}
