package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.JellyfinClient
import biz.evvifen.riffalong.sources.PlexClient
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.sources.SubsonicClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save routine of the edit page: renames a source, or reconnects it with the
// edited details and stores the result.
private fun editPageSave(
    nameChanged: Boolean,
    connectionChanged: Boolean,
    store: SourceStore,
    current: SourceAccount,
    model: AddSongModel,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    nameState: MutableState<String>,
    account: SourceAccount,
    info: ClientInfo,
    addressState: MutableState<String>,
    passwordState: MutableState<String>,
    usernameState: MutableState<String>,
) {
    if (!nameChanged && !connectionChanged) return
    // Ignores repeated saves while a reconnect is still running.
    if (editPageSaving(savingState)) return
    setEditPageError(errorState, null)
    val newName = editPageName(nameState).trim()
    // A name-only edit renames in place without contacting the server.
    if (!connectionChanged) {
        // Name-only edit: rename in the store.
        store.rename(current, newName)
        model.back()
        return
    }
    // Set before launching; the finally block clears it on every path, including the early return
    // and cancellation.
    setEditPageSaving(savingState, true)
    scope.launch {
        try {
            // Secret saved for this source; a blank password field keeps it.
            val saved = store.secret(current).orEmpty()
            val address = editPageAddress(addressState).trim()
            val (updated, secret) = when (account.kind) {
                SourceKind.SUBSONIC -> {
                    val password = editPagePassword(passwordState).ifEmpty { saved }
                    // Reconnect with the new details before they are stored.
                    val fresh = SubsonicClient.connect(
                        address,
                        editPageUsername(usernameState),
                        password,
                        info,
                    )
                    fresh to password
                }
                SourceKind.JELLYFIN, SourceKind.EMBY -> {
                    // For these kinds the stored secret is the token from connect, not a password,
                    // so a blank field cannot fall back to it.
                    if (editPagePassword(passwordState).isEmpty()) {
                        setEditPageError(
                            errorState,
                            "Enter your password to connect with the new address or username.",
                        )
                        return@launch
                    }
                    val connection = JellyfinClient.connect(
                        account.kind,
                        address,
                        editPageUsername(usernameState),
                        editPagePassword(passwordState),
                        info,
                    )
                    connection.account to connection.token
                }
                SourceKind.PLEX -> {
                    // Reconnect with the saved token.
                    PlexClient.connect(address, saved, info) to saved
                }
            }
            // A blank name takes the name from the fresh account.
            val name = newName.ifEmpty { updated.name }
            // Keeping the current id makes this replace the existing entry rather than add one.
            store.update(updated.copy(name = name, id = current.id), secret)
            Analytics.capture(AnalyticsEvent.SourceConnected, mapOf("kind" to account.kind.rawValue, "via" to "edit"))
            model.back()
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing as an error.
            throw e
        } catch (e: Exception) {
            // A message-less exception passes null, which clears the error.
            setEditPageError(errorState, e.message)
        } finally {
            setEditPageSaving(savingState, false)
        }
    }
}
