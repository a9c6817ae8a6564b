/*
 * Shows an edit screen for a stored music source account and writes the user's changes back
 * through the store. EditPage reads the newest copy of the account from the store's accounts flow
 * and seeds local form state from it. It then compares the edits against that copy to choose which
 * Save action the title bar offers. Each save runs in a coroutine, sets saving to disable its
 * button, and shows any thrown message below the status.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import kotlinx.coroutines.launch

// Page for editing a music source account: title bar with back and save actions, then the form.
@Composable
fun ColumnScope.EditPage(model: AddSongModel, account: SourceAccount) {
    val store = model.state.sources.store
    val info = model.state.sources.info
    val scope = rememberCoroutineScope()
    val stored by store.accounts.collectAsState()
    // Falls back to the passed account while the store does not list it, so the page always has
    // values to show.
    val current = stored.firstOrNull { it.id == account.id } ?: account
    // remember has no keys, so the fields keep the user's edits even when current later changes.
    var name by remember { mutableStateOf(current.name) }
    var address by remember { mutableStateOf(addressText(current)) }
    var username by remember { mutableStateOf(current.username.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("checking") }
    var confirmingRemove by remember { mutableStateOf(false) }
    val signedIn = account.kind == SourceKind.PLEX && !store.secret(account).isNullOrEmpty()
    // Username only counts for non-PLEX accounts. Any typed password counts as a change because
    // the field always starts empty.
    val changedConnection = address.trim() != addressText(current) ||
        (account.kind != SourceKind.PLEX && username != current.username.orEmpty()) ||
        password.isNotEmpty()
    val changedName = name.trim() != current.name
    // Re-runs the check whenever the current account value changes, and reports progress through
    // status.
    LaunchedEffect(current) { checkSource(store, current, status) { status = it } }
    PageTitle(current.name, "Back", model::back, Icons.chevronLeft) {
        // When both the name and the connection changed, only the rename is offered.
        if (changedName) {
            TextButton({
                scope.launch {
                    saving = true
                    error = null
                    try {
                        store.rename(current, name)
                        // Goes back only after a successful rename, so a failure keeps the page
                        // open with its message.
                        model.back()
                    } catch (e: Throwable) {
                        error = e.message
                    } finally {
                        saving = false
                    }
                }
            }, enabled = !saving && name.isNotBlank(), endIcon = { Icon(Icons.check) }) { Text("Save") }
        } else if (changedConnection) {
            TextButton({
                scope.launch {
                    saving = true
                    error = null
                    try {
                        // A blank name keeps the old one. addressUrl gets https as the default
                        // scheme for PLEX accounts and http for others. A successful update stays
                        // on this page.
                        store.update(
                            account = current,
                            name = name.ifBlank { current.name },
                            serverAddress = addressUrl(address, if (current.kind == SourceKind.PLEX) "https" else "http"),
                            username = username,
                            password = password
                        )
                    } catch (e: Throwable) {
                        // Exceptions without a message fall back to this text.
                        error = e.message ?: "Can't connect"
                    } finally {
                        saving = false
                    }
                }
            }, enabled = !saving, endIcon = { Icon(Icons.check) }) { Text("Save") }
        }
    }
    ScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
        Text(status)
        error?.let { Text(it) }
    }
}

// Plain http addresses without a path are shown as host:port, everything else as the full URL.
private fun addressText(account: SourceAccount) =
    if (account.baseUrl.scheme == "http" &&
        (account.baseUrl.encodedPath == "/" || account.baseUrl.encodedPath.isEmpty()))
        "${account.baseUrl.host}:${account.baseUrl.port}"
    else
        account.baseUrl.toString()
