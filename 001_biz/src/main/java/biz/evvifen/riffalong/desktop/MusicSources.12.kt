package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.PlexSignIn
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.SectionBlock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The connect page body: Plex's pick-a-server or waiting step, then the address form. */
@Composable
private fun ColumnScope.connectPageContent(
    kind: SourceKind,
    plexServers: MutableState<List<PlexSignIn.Server>>,
    scope: CoroutineScope,
    info: ClientInfo?,
    model: AddSongModel,
    replacing: SourceAccount?,
    store: SourceStore,
    connectingTo: MutableState<SourceKind?>,
    error: MutableState<String?>,
    waitingForPlex: MutableState<Boolean>,
    plexJob: MutableState<Job?>,
    address: MutableState<String>,
    working: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    first: FocusRequester,
    canConnect: Boolean,
) {
    if (kind == SourceKind.PLEX) {
        // Until any servers are listed, the hint explains the browser sign-in step. After that, it
        // asks the user to pick a server.
        SectionBlock(
            hint = if (plexServers.value.isEmpty()) "Plex opens in your browser to approve Riffalong. " +
                "Come back here when it says you're signed in."
            else "Pick the server with your music.",
        ) {
            connectPageServerSection(
                plexServers, scope, info, model, replacing, store,
                connectingTo, error, waitingForPlex, plexJob,
            )
        }
    }

    // The address form appears for every kind. For Plex it is the alternative to signing in.
    SectionBlock(
        heading = if (kind == SourceKind.PLEX) "Or connect by address" else "Server",
        hint = when {
            kind == SourceKind.PLEX ->
                "For a Plex server on this network that allows devices without signing in."
            kind.alsoCovers != null -> "Works with ${kind.alsoCovers}."
            else -> null
        },
    ) {
        connectPageAddressSection(
            kind, first, canConnect, scope, replacing, store, info, model,
            address, error, working, username, password,
        )
    }

    // The error line is drawn only when there is a message to show.
    connectPageError(error)?.let {
        Text(
            it,
            Modifier.padding(horizontal = 32.dp, vertical = 4.dp).probe("connectError"),
            style = Type.body.copy(color = theme.tricky),
        )
    }
}

/** The accounts the edit page lists. */
private fun editPageAccounts(accounts: State<List<SourceAccount>>): List<SourceAccount> =
    accounts.value

/**
 * These accessors only read or write the state's value. Compose recomposes whatever reads it after
 * a write.
 */
private fun editPageName(name: MutableState<String>): String = name.value
private fun setEditPageName(name: MutableState<String>, value: String) {
    name.value = value
}
private fun editPageAddress(address: MutableState<String>): String = address.value
private fun setEditPageAddress(address: MutableState<String>, value: String) {
    address.value = value
}
private fun editPageUsername(username: MutableState<String>): String = username.value
private fun setEditPageUsername(username: MutableState<String>, value: String) {
    username.value = value
}
private fun editPagePassword(password: MutableState<String>): String = password.value
private fun setEditPagePassword(password: MutableState<String>, value: String) {
    password.value = value
}
private fun editPageSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun setEditPageSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}
private fun editPageError(error: MutableState<String?>): String? = error.value
private fun setEditPageError(error: MutableState<String?>, value: String?) {
    error.value = value
}
private fun editPageStatus(status: MutableState<String?>): String? = status.value
private fun setEditPageStatus(status: MutableState<String?>, value: String?) {
    status.value = value
}
private fun editPageConfirmingRemove(confirmingRemove: MutableState<Boolean>): Boolean = confirmingRemove.value
private fun setEditPageConfirmingRemove(confirmingRemove: MutableState<Boolean>, value: Boolean) {
    confirmingRemove.value = value
}

/** Runs a one-result search to see whether the server answers, and reports the outcome in [status]. */
private suspend fun editPageCheck(store: SourceStore, current: SourceAccount, status: MutableState<String?>) {
    status.value = "checking"
    val client = store.client(current)
    // With no client there is nothing to search with, so the check reports the missing password
    // and stops without contacting the server.
    if (client == null) {
        status.value = "Riffalong's saved password for this server is missing. Enter it again."
        return
    }
    // Success sets status to null, so null means the server answered and "checking" means a check
    // is still running.
    status.value = try {
        // The query and the one-result limit keep the request small. Only whether it throws
        // matters; the results are ignored.
        client.search("a", 1)
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Exceptions with no message still give readable text.
        error.message ?: "Can't connect"
    }
}
