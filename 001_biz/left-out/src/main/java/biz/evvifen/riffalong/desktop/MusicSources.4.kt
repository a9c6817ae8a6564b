/*
 * Renders the page for connecting or updating a music source account. For Plex, the whole
 * scrolling body is handed to PlexConnect along with this page's remembered state holders. For
 * every other kind, it shows address, username and password fields and a button that calls
 * locallyConnect, passing the working and localError states so progress and failure show up here.
 * Any Plex polling job stored in plexPolling is cancelled when the page leaves composition.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.ConnectPage(model: AddSongModel, kind: SourceKind, replacing: SourceAccount?) {
    val store = model.state.sources.store
    val info = model.state.sources.info
    val scope = rememberCoroutineScope()

    val address = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val connectingTo = remember { mutableStateOf<String?>(null) }
    val localError = remember { mutableStateOf<String?>(null) }
    val plexServers = remember { mutableStateOf<List<PlexServer>>(emptyList()) }
    val plexBusy = remember { mutableStateOf(false) }
    // Holds the running Plex polling job so the dispose handler below can cancel it.
    val plexPolling = remember { mutableStateOf<Job?>(null) }
    DisposableEffect(Unit) { onDispose { plexPolling.value?.cancel() } }
    // Focus the first input when the page opens.
    val addressReq = remember { FocusRequester() }
    // For Plex the address field is never composed, so addressReq is never attached and
    // requestFocus throws; runCatching swallows that failure.
    LaunchedEffect(Unit) { runCatching { addressReq.requestFocus() } }

    // A username is required except for Plex. With address "x" and an empty username, a non-Plex
    // kind gets false. While working is true the button stays disabled, which blocks a second
    // request.
    val canConnect = !working.value && address.value.isNotEmpty() &&
            (kind == SourceKind.PLEX || username.value.isNotEmpty())

    PageTitle(kind.displayName, "Back", model::back, Icons.chevronLeft)
    ScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
        if (kind == SourceKind.PLEX) {
            PlexConnect(model, store, info, plexServers, connectingTo, localError, plexBusy, plexPolling, scope, replacing)
            // Returning early skips the credential fields, so Plex shows only PlexConnect's
            // content.
            return@ScrollColumn
        }
        val err = localError.value
        if (err != null) Text(err, color = MaterialTheme.colors.error)
        OutlinedTextField(
            address.value, { address.value = it },
            Modifier.fillMaxWidth().focusRequester(addressReq),
            label = { Text("Server address") }
        )
        OutlinedTextField(
            username.value, { username.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Username") }
        )
        OutlinedTextField(
            password.value, { password.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation()
        )
        // Only the address is trimmed; username and password are passed exactly as typed.
        Button(
            onClick = {
                locallyConnect(model.state, kind, address.value.trim(),
                    username.value, password.value, scope, working, localError, replacing)
            },
            enabled = canConnect
        ) {
            // A non-null replacing means an existing account is being edited.
            Text(if (replacing != null) "Update" else "Connect")
        }
    }
}
