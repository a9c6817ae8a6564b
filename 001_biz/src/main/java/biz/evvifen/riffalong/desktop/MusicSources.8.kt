package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.PlexSignIn
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Cancels a pending Plex sign-in when the connect page leaves the composition.
private fun DisposableEffectScope.connectPageDisposePlexJob(plexJob: MutableState<Job?>): DisposableEffectResult =
    onDispose { plexJob.value?.cancel() }

// Drops the connect and edit pages, and everything after them, from the page stack.
private fun connectPageDone(model: AddSongModel) {
    // Keeps only pages before the first Connect or Edit, e.g. [List, Connect, Edit] becomes
    // [List]; with neither present the stack is unchanged.
    model.pages = model.pages.takeWhile { it !is AddPage.Connect && it !is AddPage.Edit }
}

/**
 * Saves the account, keeping the id and name of the account it replaces, if any.
 */
private fun connectPageSave(replacing: SourceAccount?, store: SourceStore, account: SourceAccount, secret: String) {
    if (replacing != null) store.update(account.copy(id = replacing.id, name = replacing.name), secret) else store.add(account, secret)
}

/**
 * Connects to the chosen Plex server, saves it as a source and closes the connect pages.
 */
private fun connectPageConnect(
    scope: CoroutineScope, connectingTo: androidx.compose.runtime.MutableState<String?>, info: ClientInfo, replacing: SourceAccount?, store: SourceStore, model: AddSongModel, error: androidx.compose.runtime.MutableState<String?>, server: PlexSignIn.Server,
) {
        connectingTo.value = SourceAccount.friendlyName(server.name, SourceKind.PLEX, null)
        scope.launch {
            try {
                val account = PlexSignIn(info).connect(server)
                connectPageSave(replacing, store, account, server.accessToken)
                Analytics.capture(AnalyticsEvent.SourceConnected, mapOf("kind" to "plex", "via" to "plex_sign_in"))
                connectPageDone(model)
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the job ends the coroutine instead of showing a
                // cancellation message as an error.
                throw exception
            } catch (exception: Exception) {
                error.value = exception.message
            } finally {
                // Runs on success, failure and cancellation alike.
                connectingTo.value = null
            }
        }
}

    private fun connectPageSignInWithPlex(
        scope: CoroutineScope,
        error: androidx.compose.runtime.MutableState<String?>,
        waitingForPlex: androidx.compose.runtime.MutableState<Boolean>,
        info: ClientInfo,
        model: AddSongModel,
        connectingTo: androidx.compose.runtime.MutableState<String?>,
        replacing: SourceAccount?,
        store: SourceStore,
        plexServers: androidx.compose.runtime.MutableState<List<PlexSignIn.Server>?>,
        plexJob: androidx.compose.runtime.MutableState<Job?>,
    ) {
        error.value = null
        waitingForPlex.value = true
        val job = scope.launch {
            try {
                val signIn = PlexSignIn(info)
                val pin = signIn.start()
                // The link must open before waiting, because the token only arrives after the user
                // approves in the browser.
                model.state.openLink(pin.authUrl.toString())
                val token = signIn.waitForToken(pin)
                val found = signIn.servers(token)
                when {
                    // A single server is connected straight away, without the picker.
                    found.size == 1 -> connectPageConnect(scope, connectingTo, info, replacing, store, model, error, found[0])
                    found.isEmpty() -> error.value = "Your Plex account doesn't have a server yet."
                    else -> plexServers.value = found
                }
            } catch (exception: CancellationException) {
                // Rethrown so that leaving the page cancels quietly rather than setting error.
                throw exception
            } catch (exception: Exception) {
                error.value = exception.message
            } finally {
                waitingForPlex.value = false
            }
        }
        // Kept so the dispose effect can cancel the sign-in when the page goes away.
        plexJob.value = job
    }
