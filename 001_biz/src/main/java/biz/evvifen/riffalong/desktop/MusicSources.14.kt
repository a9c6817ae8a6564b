package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.ui.SectionRow

/**
 * The connection fields of the edit page. Plex sources only take an address;
 * other sources also take a username and a new password.
 */
@Composable
private fun EditConnectionFields(
    account: SourceAccount,
    address: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    onSave: () -> Unit
) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        // Pressing done in any field calls onSave.
        FormField(
            "Address",
            address.value,
            onDone = onSave,
            onValueChange = { address.value = it }
        )
        // For Plex the username and password fields are not shown, so their state keeps whatever
        // value it already held and is never edited here.
        if (account.kind != SourceKind.PLEX) {
            FormField(
                "Username",
                username.value,
                onDone = onSave,
                onValueChange = { username.value = it }
            )
            // Starts from the password state with a "New password" placeholder, so an empty field
            // shows no hint of the stored password.
            FormField(
                "Password",
                password.value,
                placeholder = "New password",
                isPassword = true,
                onDone = onSave,
                onValueChange = { password.value = it }
            )
        }
    }
}

/** Row that runs the Plex sign-in again for the account being edited. */
@Composable
private fun PlexReconnectRow(model: AddSongModel, current: SourceAccount) {
    SectionRow(
        onClick = { model.push(AddPage.Connect(SourceKind.PLEX, current)) },
        bottomDivider = false
    ) {
        Text("Sign in again")
    }
}
