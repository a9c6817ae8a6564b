package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import kotlinx.coroutines.CoroutineScope

// Content block of the connect form: the address, username and password fields and the connect button.
@Composable
private fun connectFormContent(
    kind: SourceKind,
    addressState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>,
    first: FocusRequester,
    scope: CoroutineScope,
    store: SourceStore,
    info: ClientInfo,
    model: AddSongModel,
    replacing: SourceAccount?,
    canConnect: Boolean
) {
    val address = addressValue(addressState)
    val username = usernameValue(usernameState)
    val password = passwordValue(passwordState)
    val working = isWorking(workingState)
    // As an expression over the enum, this when must stay exhaustive, so adding a SourceKind fails
    // to compile until it gets a placeholder.
    val addressPlaceholder = when (kind) {
        SourceKind.PLEX -> "192.168.1.10:32400"
        SourceKind.EMBY, SourceKind.JELLYFIN -> "192.168.1.10:8096"
        SourceKind.SUBSONIC -> "192.168.1.10:4533"
    }
    Column(Modifier.padding(vertical = 6.dp)) {
        // Username and password apply to every source but Plex.
        FormField(
            label = "Address",
            value = address,
            onValue = { setAddress(addressState, it) },
            placeholder = addressPlaceholder,
            focusRequester = first,
            onConnect = connectButtonAction(
                canConnect,
                scope,
                errorState,
                workingState,
                kind,
                info,
                addressState,
                usernameState,
                passwordState,
                replacing,
                store,
                model
            )
        )
        // For Plex only the address field is shown, but the connect action still receives the
        // username and password states with whatever they currently hold.
        if (kind != SourceKind.PLEX) {
            FormField(
                label = "Username",
                value = username,
                onValue = { setUsername(usernameState, it) },
                onConnect = connectButtonAction(
                    canConnect,
                    scope,
                    errorState,
                    workingState,
                    kind,
                    info,
                    addressState,
                    usernameState,
                    passwordState,
                    replacing,
                    store,
                    model
                )
            )
            // Every field builds the same connect action from the same arguments, so pressing
            // Enter in any field behaves like the button.
            FormField(
                label = "Password",
                value = password,
                onValue = { setPassword(passwordState, it) },
                secret = true,
                onConnect = connectButtonAction(
                    canConnect,
                    scope,
                    errorState,
                    workingState,
                    kind,
                    info,
                    addressState,
                    usernameState,
                    passwordState,
                    replacing,
                    store,
                    model
                )
            )
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // spacedBy with Alignment.End packs the children to the right, so the button keeps its
        // place at the right edge whether or not the spinner is shown.
        if (working) {
            Spinner()
        }
        // The fields take no enabled flag, so canConnect is passed to the action as well as used
        // to disable the button.
        PrimaryButton(
            label = "Connect",
            onClick = connectButtonAction(
                canConnect,
                scope,
                errorState,
                workingState,
                kind,
                info,
                addressState,
                usernameState,
                passwordState,
                replacing,
                store,
                model
            ),
            enabled = canConnect
        )
    }
}
