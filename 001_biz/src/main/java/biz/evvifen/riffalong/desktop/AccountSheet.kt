/*
 * Draws the account popup from the signed-in account and Pro's sale and server state. With no
 * account it only offers to sign in; signed in, it shows the email, a plan row, three sharing
 * switches, a two-step delete and sign out. The problem text, the working flag, the listening
 * link's two flags and the delete confirmation are remembered inside the popup, so they start
 * afresh each time it opens. Anything slow runs on the popup's coroutine scope, and the small
 * setters at the end let code outside this composable change those states.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.catalog.EditSharing
import biz.evvifen.riffalong.catalog.ListeningTaste
import biz.evvifen.riffalong.lyrics.WordsSettings
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.pro.SongQuota
import biz.evvifen.riffalong.theme.theme
import kotlinx.coroutines.launch

/**
 * The account: who's signed in, the plan and its subscription, what the account shares, signing
 * out and deleting the account. Signed out, it offers to sign in.
 */
@Composable
fun AccountSheet(state: DesktopState) {
    val scope = rememberCoroutineScope()
    val account by AccountStore.account.collectAsState()
    val onSale by ProStore.onSale.collectAsState()
    val server by ProStore.server.collectAsState()
    // Shown in the accent colour under the switches; null shows nothing. Cleared before Manage
    // subscription and before a delete starts.
    val problem = remember { mutableStateOf<String?>(null) }
    // While true, Manage subscription, Sign out and Delete account are disabled. This composable
    // only ever sets it to true.
    val working = remember { mutableStateOf(false) }
    // Read once, when the popup is first composed; after that only the switch and the setters
    // change it.
    val linked = remember { mutableStateOf(ListeningTaste.isLinked()) }
    // The link is being made.
    val asking = remember { mutableStateOf(false) }
    // Delete takes two taps: Delete account only raises this, and the danger button does the work.
    var confirmingDelete by remember { mutableStateOf(false) }
    // Remembered per state, so the popup and the Done button get the same action on every
    // recomposition.
    val close = remember(state) { CloseAccountSheetAction(state) }

    Popup(
        alignment = Alignment.Center,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(440.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Account", style = Type.hero)
            // Copied to a local val, because the delegated account property can't be smart-cast to
            // non-null.
            val signedIn = account
            if (signedIn == null) {
                Text("Not signed in. An account carries Pro and your songs to your other devices.", style = Type.body)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    WordPill("Close", close)
                    // Closes this sheet before raising signingIn, and clears signingInAtLaunch so
                    // the prompt is not taken for the launch-time one.
                    PrimaryButton("Sign in", {
                        closeAccountSheet(state)
                        state.signingInAtLaunch = false
                        state.signingIn = true
                    })
                }
            } else {
                Text(signedIn.email, style = Type.heading)
                // No else branch: paid wins over onSale, and when neither holds, no plan row is
                // drawn at all.
                when {
                    ProStore.paid -> Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null server counts as not a grant, because null == true is false, so
                        // the Manage subscription pill still shows.
                        Text(if (server?.isGrant == true) "Riffalong Pro, a gift" else "Riffalong Pro", style = Type.body, modifier = Modifier.weight(1f))
                        if (server?.isGrant != true) WordPill("Manage subscription", {
                            working.value = true
                            problem.value = null
                            // working is set before the launch, so a second tap lands on a
                            // disabled pill.
                            scope.launch { openProLink(state, problem, working) }
                        }, Modifier.probe("manageSubscription"), enabled = !working.value)
                    }
                    onSale -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Free plan: ${SongQuota.remaining} songs left this month", style = Type.body, modifier = Modifier.weight(1f))
                        PrimaryButton("Get Pro", {
                            closeAccountSheet(state)
                            ProStore.paywall.value = ProReason.Upgrade
                        })
                    }
                }

                Column {
                    MenuSwitch(
                        "Suggest songs from the music on this computer",
                        "Sends the artists and titles of your music, to suggest songs with tabs.",
                        linked.value || asking.value,
                    ) { on ->
                        if (on) {
                            setListeningAsking(asking, true)
                            // Suggestions are reloaded only after the link task has returned.
                            scope.launch {
                                ListeningLinkTask(linked, asking).run()
                                state.loadSuggestions()
                            }
                        } else {
                            // Turning off needs no task: it unlinks at once and drops the local
                            // flag.
                            ListeningTaste.unlink()
                            setListeningLinked(linked, false)
                        }
                    }
                    MenuSwitch("Share your fixes to chords and words", EditSharing.EXPLANATION, EditSharing.on) {
                        // Both preferences are stored as the strings "on" and "off".
                        Prefs.sharedEdits = if (it) "on" else "off"
                    }
                    MenuSwitch("Write down the words of every song", "Each song, as it finishes getting ready.", WordsSettings.automatic) {
                        Prefs.wordsAutomatic = if (it) "on" else "off"
                        // The words feature is told after the preference is written, so it reads
                        // the new value.
                        state.app.words.settingsChanged()
                    }
                }

                problem.value?.let { Text(it, style = Type.small.copy(color = theme.accent)) }
                if (confirmingDelete) {
                    Text("Delete your account? This stops your subscription, and can't be undone.", style = Type.body)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        WordPill("Cancel", { confirmingDelete = false })
                        DangerButton("Delete it", {
                            confirmingDelete = false
                            setAccountSheetWorking(working, true)
                            problem.value = null
                            // The confirmation is closed first, so the question disappears while
                            // the delete runs.
                            scope.launch { AccountDeleteTask(state, problem, working).run() }
                        })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    WordPill("Sign out", {
                        setAccountSheetWorking(working, true)
                        // Unlike delete, sign out leaves any earlier problem text in place.
                        scope.launch { AccountSignOutTask(state).run() }
                    }, enabled = !working.value)
                    // The probe name is the one the account tutorial moves the pointer to.
                    WordPill("Delete account", { confirmingDelete = true }, Modifier.probe("deleteAccount"), enabled = !working.value)
                    Spacer(Modifier.weight(1f))
                    PrimaryButton("Done", close)
                }
            }
        }
    }
}

internal fun closeAccountSheet(state: DesktopState) {
    state.showAccount = false
}

internal fun setAccountProblem(problem: MutableState<String?>, message: String) {
    problem.value = message
}

internal fun setAccountSheetWorking(working: MutableState<Boolean>, on: Boolean) {
    working.value = on
}

internal fun setListeningLinked(linked: MutableState<Boolean>, on: Boolean) {
    linked.value = on
}

internal fun setListeningAsking(asking: MutableState<Boolean>, on: Boolean) {
    asking.value = on
}
