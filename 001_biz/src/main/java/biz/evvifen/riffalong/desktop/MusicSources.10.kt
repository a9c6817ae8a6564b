package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import biz.evvifen.riffalong.sources.ClientInfo
import biz.evvifen.riffalong.sources.PlexSignIn
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.ui.SectionRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Connect sub-page section: shows the server being connected to, else a
// Plex sign-in row until servers are known, else one row per Plex server.
@Composable
private fun ColumnScope.connectPageSection(
    scope: CoroutineScope,
    info: ClientInfo,
    model: AddSongModel,
    replacing: SourceAccount?,
    store: SourceStore,
    connectingTo: MutableState<String?>,
    plexServers: MutableState<List<PlexSignIn.Server>>,
    error: MutableState<String?>,
    waitingForPlex: MutableState<Boolean>,
    plexJob: MutableState<Job?>,
) {
    when {
        // Order matters: a connection in progress hides both the sign-in row and the server list,
        // whatever plexServers holds.
        readConnectingTo(connectingTo) != null ->
            SectionRow(showDivider = false) {
                connectingToRow(connectingTo)
            }
        readPlexServers(plexServers).isEmpty() -> {
            // Kept across recompositions and rebuilt only when one of these five keys changes; the
            // state holders it also passes are not keys.
            val signInWithPlex = remember(
                scope,
                info,
                model,
                replacing,
                store,
            ) {
                {
                    connectPageSignInWithPlex(
                        scope,
                        error,
                        waitingForPlex,
                        info,
                        model,
                        connectingTo,
                        replacing,
                        store,
                        plexServers,
                        plexJob,
                    )
                }
            }
            SectionRow(
                onClick = signInWithPlex,
                showDivider = false,
                enabled = !readWaitingForPlex(waitingForPlex),
            ) {
                waitingForPlexRow(waitingForPlex)
            }
        }
        else ->
            readPlexServers(plexServers).forEachIndexed { i, server ->
                val connect = remember(
                    scope,
                    info,
                    replacing,
                    store,
                    model,
                    server,
                ) {
                    {
                        // Keyed on the server as well, so each row's callback stays tied to its
                        // own server.
                        connectServer(
                            server,
                            scope,
                            connectingTo,
                            info,
                            replacing,
                            store,
                            model,
                            error,
                        )
                    }
                }
                SectionRow(
                    onClick = connect,
                    showDivider = i < readPlexServers(plexServers).lastIndex,
                ) {
                    serverRow(server)
                }
            }
    }
}

// --- Connect sub-page field callbacks --

private fun onAddressChanged(address: MutableState<String>, it: String) =
    setAddress(address, it)

private fun onUsernameChanged(username: MutableState<String>, it: String) =
    setUsername(username, it)

private fun onPasswordChanged(password: MutableState<String>, it: String) =
    setPassword(password, it)
