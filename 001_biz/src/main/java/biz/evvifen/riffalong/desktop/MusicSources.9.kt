package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.JellyfinClient
import biz.evvifen.riffalong.sources.PlexClient
import biz.evvifen.riffalong.sources.PlexSignIn
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.sources.SubsonicClient
import biz.evvifen.riffalong.theme.theme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun ConnectPageConnectByAddress(
    canConnect: Boolean,
    scope: CoroutineScope,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
    kind: SourceKind,
    info: ClientInfo,
    address: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    replacing: SourceAccount?,
    store: SourceStore,
    model: AddSongModel,
) {
    if (!canConnect) return
    // Clear the old error and mark working before launching, so the UI updates at once.
    error.value = null
    working.value = true
    scope.launch {
        try {
            when (kind) {
                SourceKind.SUBSONIC -> {
                    val account = SubsonicClient.connect(
                        address.value, username.value, password.value, info,
                    )
                    // Subsonic keeps the password itself as the stored secret, while Jellyfin and
                    // Emby keep the token returned by connect, and Plex stores an empty secret.
                    ConnectPageSave(
                        replacing, store, account, secret = password.value,
                    )
                }

                SourceKind.JELLYFIN, SourceKind.EMBY -> {
                    val (account, token) = JellyfinClient.connect(
                        kind, address.value, username.value, password.value, info,
                    )
                    ConnectPageSave(
                        replacing, store, account, secret = token,
                    )
                }

                SourceKind.PLEX -> {
                    // Plex by address takes no username or password.
                    val account = PlexClient.connect(address.value, info = info)
                    ConnectPageSave(
                        replacing, store, account, secret = "",
                    )
                }
            }
            // Reached only after the save succeeds, so failed connections are never counted.
            Analytics.capture(
                AnalyticsEvent.SourceConnected,
                mapOf("kind" to kind.rawValue),
            )
            ConnectPageDone(model)
        } catch (e: CancellationException) {
            // Propagate cancellation instead of rendering it as an error.
            throw e
        } catch (e: Exception) {
            // An exception without a message sets error to null, which shows the same as no error.
            error.value = e.message
        } finally {
            // Runs on success, failure and cancellation, so the working flag never stays set.
            working.value = false
        }
    }
}

@Composable
private fun RowScope.ConnectionStatusRow(connectingTo: MutableState<String>) {
    Text(
        "Connecting to ${connectingTo.value}…",
        style = Type.body, modifier = Modifier.weight(1f),
    )
    Spinner()
}

@Composable
private fun RowScope.PlexSignInButton(
    waitingForPlex: MutableState<Boolean>,
) {
    Text(
        if (waitingForPlex.value) "Waiting for Plex…" else "Sign in with Plex",
        style = Type.label.copy(color = theme.mark),
        modifier = Modifier.weight(1f).probe("plexSignIn"),
    )
    if (waitingForPlex.value) Spinner()
}

private fun onPlexServerClick(
    server: PlexSignIn.Server,
    scope: CoroutineScope,
    connectingTo: MutableState<String>,
    info: ClientInfo,
    replacing: SourceAccount?,
    store: SourceStore,
    model: AddSongModel,
    error: MutableState<String?>,
) {
    ConnectPageConnect(scope, connectingTo, info, replacing, store, model, error, server)
}

@Composable
private fun RowScope.PlexServerRow(server: PlexSignIn.Server) {
    Text(
        SourceAccount.friendlyName(
            server.name, SourceKind.PLEX, server.addresses.firstOrNull()?.host,
        ),
        style = Type.label.copy(color = theme.mark),
    )
}
