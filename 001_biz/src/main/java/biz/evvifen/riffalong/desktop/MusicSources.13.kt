package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import kotlinx.coroutines.CoroutineScope

@Composable
private fun EditPageSaveRow(
    nameChanged: Boolean,
    connectionChanged: Boolean,
    store: SourceStore,
    current: SourceAccount,
    model: AddSongModel,
    scope: CoroutineScope,
    account: SourceAccount,
    info: ClientInfo,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    nameState: MutableState<String>,
    addressState: MutableState<String?>,
    passwordState: MutableState<String?>,
    usernameState: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (isEditPageSaving(savingState)) Spinner()

        // Keyed on the change flags and source data only. The state holders are captured, not
        // keyed, so typing into a field does not rebuild this lambda.
        val onSave = remember(nameChanged, connectionChanged, store, current, model, scope, account, info) {
            { saveEditedSource(nameChanged, connectionChanged, store, current, model, scope, savingState, errorState, nameState, account, info, addressState, passwordState, usernameState) }
        }
        PrimaryButton(
            "Save",
            onSave,
            enabled = !isEditPageSaving(savingState) && (nameChanged || connectionChanged),
        )
    }
}

private fun editPageNameChanged(nameState: MutableState<String>, it: String) = setEditPageName(nameState, it)

@Composable
private fun ColumnScope.EditPageFields(account: SourceAccount, current: SourceAccount, nameChanged: Boolean, connectionChanged: Boolean, store: SourceStore, model: AddSongModel, scope: CoroutineScope, info: ClientInfo, nameState: MutableState<String>, savingState: MutableState<Boolean>, errorState: MutableState<String?>, addressState: MutableState<String?>, passwordState: MutableState<String?>, usernameState: MutableState<String?>) {
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Submitting from the name field runs the same save as the Save button.
        val onSubmit = remember(nameChanged, connectionChanged, store, current, model, scope, account, info) {
            { saveEditedSource(nameChanged, connectionChanged, store, current, model, scope, savingState, errorState, nameState, account, info, addressState, passwordState, usernameState) }
        }
        val onNameChange = remember { { it: String -> editPageNameChanged(nameState, it) } }
        // The placeholder is the friendly name built with an empty name, from the account's kind
        // and the host of current's base URL.
        FormField(
            "Name",
            editPageName(nameState),
            SourceAccount.friendlyName("", account.kind, current.baseUrl.host()),
            onSubmit = onSubmit,
            onValue = onNameChange,
        )
    }
}
