package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.SectionBlock
import kotlinx.coroutines.CoroutineScope

// Scrolling body of the edit page: the name, status, connection, Plex account,
// error and removal sections of a music source.
@Composable
private fun editPageBody(
    plexSignedIn: Boolean,
    scrollColumn: ColumnScope,
    model: AddSongModel,
    account: SourceAccount,
    current: SourceAccount,
    nameChanged: Boolean,
    connectionChanged: Boolean,
    store: SourceStore,
    scope: CoroutineScope,
    info: ClientInfo,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusState: MutableState<String>,
    confirmingRemoveState: MutableState<Boolean>,
) = with(scrollColumn) {
    SectionBlock(
        subtitle = "How this server appears in Riffalong.",
    ) {
        // Gets the address, username and password states and both change flags as well as the
        // name, as the connection section does. Both sections therefore read and write one shared
        // set of pending edits.
        editPageBodyNameSection(
            account, current, nameChanged, connectionChanged, store, model,
            scope, info, nameState, savingState, errorState, addressState,
            passwordState, usernameState, this,
        )
    }

    SectionBlock {
        editPageBodyStatusSection(statusState, scope, store, current, this)
    }

    // This section shows for every kind unless plexSignedIn is true. The source kind only changes
    // its subtitle.
    if (!plexSignedIn) {
        // A Plex server reached through a Plex account has no address to edit here.
        SectionBlock(
            title = "Connection",
            subtitle = if (account.kind == SourceKind.PLEX) {
                "This server's address on your network."
            } else {
                "Leave the password empty to keep the one you saved. " +
                    "Riffalong checks the new details with the server before saving them."
            },
        ) {
            editPageBodyConnectionSection(
                nameChanged, connectionChanged, store, current, model,
                scope, account, info, addressState, savingState, errorState,
                nameState, passwordState, usernameState, this,
            )
        }
    }
    // Plex sources always get this section, whether or not they are signed in to a Plex account.
    // The subtitle switches between replacing the account and moving off the network address.
    if (account.kind == SourceKind.PLEX) {
        SectionBlock(
            subtitle = if (plexSignedIn) {
                "If Plex signed Riffalong out, or you'd rather use another Plex account."
            } else {
                "Use your Plex account instead of this network's address."
            },
        ) {
            editPageBodyPlexSection(model, current, this)
        }
    }

    // Drawn only when readEditPageError returns non-null. It sits outside any SectionBlock, just
    // above removal.
    readEditPageError(errorState)?.let { error ->
        Text(
            text = error,
            style = Type.body.copy(color = theme.tricky),
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 4.dp),
        )
    }

    SectionBlock {
        editPageBodyRemoveSection(confirmingRemoveState, store, current, model, this)
    }
}
