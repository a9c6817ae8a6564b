package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.catalog.ListeningTaste
import kotlinx.coroutines.launch

/**
 * The account's side of the window: the profile follows the instrument and guitar style, and
 * each account signed in gets the profile and the listening upload afresh, and closes the
 * sign-in prompt. Draws nothing.
 */
@Composable
fun AccountSession(state: DesktopState) {
    val account by AccountStore.account.collectAsState()
    // Keyed on the account id, so a sign-in sends the current profile at once and signing out
    // stops sending; the collector sends nothing while no instrument is chosen.
    LaunchedEffect(account?.id) {
        if (account == null) return@LaunchedEffect
        // Signed in some other way (the sync host's check sign-in): the prompt has nothing to ask.
        state.signingIn = false
        state.signingInAtLaunch = false
        // At most once a day per account; does nothing unless the listening link is on.
        launch { ListeningTaste.upload() }
        snapshotFlow { Prefs.instrument to Prefs.guitarStyle }.collect(AccountSessionCollector)
    }
}
