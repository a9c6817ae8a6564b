/*
 * Builds the desktop pages for managing music source accounts: a list of connected accounts, a
 * connect page for a new or replaced account, and an edit page for one account. Navigation goes
 * through the AddSongModel page stack, and accounts and their secrets live in the shared
 * SourceStore. Each page keeps its form values in remembered MutableState objects and hands the
 * same objects to helper composables and plain functions, which read and write them. Connecting or
 * saving launches a coroutine on the page's remembered scope that calls the client for the kind
 * (Subsonic, Jellyfin/Emby or Plex), stores the account with its secret, records an analytics
 * event and pops pages. A failure becomes an error string on the page, and cancellation is
 * rethrown; the Plex browser sign-in job is also cancelled when the connect page leaves the
 * composition.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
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
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fill colour of the edit page's status dot when the last check stored no error, meaning the
 * status is null.
 */
private val GREEN = Color(0xFF34C759)

// Small circular progress indicator drawn in the theme's mark colour.
@Composable fun Spinner() =
    CircularProgressIndicator(Modifier.size(16.dp), color = theme.mark, strokeWidth = 2.dp)

/** A labelled single-line text input with a placeholder; Enter triggers [onSubmit]. */
@Composable
fun FormField(
    label: String,
    value: String,
    placeholder: String = label,
    password: Boolean = false,
    focus: FocusRequester? = null,
    onSubmit: () -> Unit = {},
    onChange: (String) -> Unit
) {
    // The label gets a fixed width and the input box takes the rest through weight(1f), so stacked
    // FormFields line their inputs up in one column.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The 72 dp width is shared by every FormField, so labels longer than that wrap rather
        // than pushing the input sideways.
        Text(label, modifier = Modifier.width(72.dp), style = Type.body)
        Box(
            modifier = Modifier.weight(1f).height(30.dp)
                .background(theme.ground, RoundedCornerShape(7.dp))
                .border(1.dp, Ui.hairline, RoundedCornerShape(7.dp))
                .padding(horizontal = 9.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The text field has no placeholder of its own. This Text sits in the same Box only
            // while the value is empty, and the field is drawn over it because it comes later.
            if (value.isEmpty()) {
                Text(placeholder, maxLines = 1, style = Type.body.copy(color = theme.muted))
            }
            // The caller owns the value: typing only shows up once onChange writes the new string
            // back into the state that is passed in as value.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth().probe("field.$label")
                    .let { if (focus != null) it.focusRequester(focus) else it }
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown &&
                            (event.key == Key.Enter || event.key == Key.NumPadEnter)
                        ) {
                            onSubmit()
                            true
                        } else false
                    },
                textStyle = Type.body,
                singleLine = true,
                visualTransformation = if (password) {
                    PasswordVisualTransformation()
                } else VisualTransformation.None,
                cursorBrush = SolidColor(theme.mark)
            )
        }
    }
}

// Sources page: a title bar and a scrolling list of the connected music source accounts.
@Composable
fun ColumnScope.SourcesPage(model: AddSongModel) {
  // The page reads the store through the model's state, the same store the connect and edit pages
  // write to, so their saves show up in this list.
  val store = model.state.sources.store
  // Collecting as state recomposes the list whenever the store's accounts change, such as after
  // a removal.
  val accounts = store.accounts.collectAsState()
  // Deeper in the page stack the title offers "Back", otherwise "Done"; both pop the page.
  if (model.pages.size > 1) { PageTitle("Music sources", "Back", model::back, Icons.chevronLeft) } else { PageTitle("Music sources", "Done", model::back) }
  // weight(1f) gives the scrolling list the column's remaining height below the title.
  ScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
    // With no accounts the Connected section is left out entirely, and only the add-a-server
    // section shows.
    if (accounts.value.isNotEmpty()) {
      SectionBlock("Connected") {
        // Tapping a connected account opens its Edit page.
        sourcesPageSection(model, accounts, store)
      }
    }
    SectionBlock(
      "Add a music server",
      "Riffalong searches your own servers and downloads the original file of the song you pick.",
    ) {
      // One row per SourceKind entry, in declaration order. The pushed Connect page gets only the
      // kind, with no account passed to replace.
      SourceKind.entries.forEachIndexed { index, kind ->
        // The last row draws no divider below it.
        SectionRow({ model.push(AddPage.Connect(kind)) }, index < SourceKind.entries.lastIndex) {
          Column(Modifier.weight(1f).probe("kind." + kind.rawValue)) {
            Text(kind.displayName, style = Type.label)
            // A kind whose alsoCovers is null gets no second line.
            kind.alsoCovers?.let {
              Text("Also " + it, style = Type.small)
            }
          }
          Icon(Icons.chevronRight, null, Modifier.size(16.dp), tint = theme.muted)
        }
      }
    }
  }
}

// Connect page: Plex's browser sign-in and server picker, and the address form.
@Composable
fun ColumnScope.ConnectPage(model: AddSongModel, page: AddPage.Connect) {
  // The page works for every kind. The Plex-only parts appear only when kind is PLEX.
  val kind = page.kind
  val store = model.state.sources.store
  val info = model.state.sources.info
  // This scope belongs to the page's composition, so coroutines launched for connecting are
  // cancelled when the page leaves.
  val scope = rememberCoroutineScope()
  val address = remember { mutableStateOf("") }
  val username = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  // True while an address connect runs. It disables Connect through canConnect and shows the
  // spinner beside the button.
  val working = remember { mutableStateOf(false) }
  // Name of the Plex server being connected. While it is non-null, a status row replaces the
  // sign-in button or server picker.
  val connectingTo = remember { mutableStateOf<String?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  // Filled after sign-in only when the Plex account has more than one server. A non-empty list
  // switches the Plex section to the picker.
  val plexServers = remember { mutableStateOf<List<PlexSignIn.Server>>(emptyList()) }
  // True from the tap on the sign-in row until the sign-in coroutine ends. It disables the row and
  // changes its label.
  val waitingForPlex = remember { mutableStateOf(false) }
  // Holds the sign-in job so that disposal can cancel it, which stops the wait for the browser
  // approval.
  val plexJob = remember { mutableStateOf<Job?>(null) }
  // The Unit key registers the effect once for the page's lifetime. Its onDispose cancels any
  // sign-in that is still running.
  DisposableEffect(Unit) { connectPageDisposePlexJob(plexJob) }
  // Focus the first input when the page opens.
  val first = remember { FocusRequester() }
  // requestFocus throws when the requester is not yet attached to a field; runCatching ignores
  // that, so opening the page cannot fail on focus.
  LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
  val canConnect = !working.value && address.value.isNotBlank() &&
    (kind == SourceKind.PLEX || username.value.isNotBlank())
  PageTitle(kind.displayName, "Back", model::back, Icons.chevronLeft)
  ScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
    // Every state object is passed down, not copied, so the helpers' writes are what this page
    // recomposes from.
    connectPageContent(
      kind, plexServers, scope, info, model, page.replacing, store, connectingTo, error,
      waitingForPlex, plexJob, address, working, username, password, first, canConnect,
    )
  }
}

/**
 * Reading .value inside composition subscribes the caller, so the rows recompose when the store's
 * list changes.
 */
private fun sourcesPageAccounts(accounts: State<List<SourceAccount>>) = accounts.value

/** One row per account; tapping edits it, right-click offers rename and remove. */
@Composable
private fun ColumnScope.sourcesPageSection(
    model: AddSongModel,
    accounts: State<List<SourceAccount>>,
    store: SourceStore,
) {
    // The context menu's Rename opens the same Edit page as a tap. Remove calls store.remove at
    // once, without the two-step confirmation the edit page uses.
    sourcesPageAccounts(accounts).forEachIndexed { index, account ->
        ContextMenuArea(
            items = {
                listOf(
                    ContextMenuItem("Rename…") { model.push(AddPage.Edit(account)) },
                    ContextMenuItem("Remove") { store.remove(account) },
                )
            },
        ) {
            // Every account row but the last draws a divider; the list is read again here for
            // lastIndex.
            SectionRow(
                onClick = { model.push(AddPage.Edit(account)) },
                divider = index < sourcesPageAccounts(accounts).lastIndex,
            ) {
                // The probe key uses the account's name, so accounts with the same name share a
                // key.
                Column(
                    modifier = Modifier.weight(1f).probe("account.${account.name}"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(text = account.name, style = Type.label)
                    // listOfNotNull drops a missing username or host. An account with kind name K,
                    // username "user1" and host "music.local" reads "K · user1 · music.local", and
                    // one without a username reads "K · music.local".
                    Text(
                        text = listOfNotNull(
                            account.kind.displayName,
                            account.username,
                            account.displayHost,
                        ).joinToString(" · "),
                        style = Type.small,
                    )
                }
                Icon(Icons.chevronRight, null, Modifier.size(16.dp), tint = theme.muted)
            }
        }
    }
}

/** The connect page body: Plex's pick-a-server or waiting step, then the address form. */
@Composable
private fun ColumnScope.connectPageContent(
    kind: SourceKind,
    plexServers: MutableState<List<PlexSignIn.Server>>,
    scope: CoroutineScope,
    info: ClientInfo,
    model: AddSongModel,
    replacing: SourceAccount?,
    store: SourceStore,
    connectingTo: MutableState<String?>,
    error: MutableState<String?>,
    waitingForPlex: MutableState<Boolean>,
    plexJob: MutableState<Job?>,
    address: MutableState<String>,
    working: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    first: FocusRequester,
    canConnect: Boolean,
) {
    // The Plex sign-in section sits above the address form, and only Plex gets it.
    if (kind == SourceKind.PLEX) {
        // The footer explains the browser step until servers are known, then asks for a pick. It
        // does not change while a single-server connect is running.
        SectionBlock(
            footer = if (plexServers.value.isEmpty()) "Plex opens in your browser to approve Riffalong. " +
                "Come back here when it says you're signed in."
            else "Pick the server with your music.",
        ) {
            connectPageSection(
                scope, info, model, replacing, store,
                connectingTo, plexServers, error, waitingForPlex, plexJob,
            )
        }
    }

    // For Plex the address form is the second option. For other kinds it is the only section,
    // headed "Server".
    SectionBlock(
        header = if (kind == SourceKind.PLEX) "Or connect by address" else "Server",
        footer = when {
            kind == SourceKind.PLEX ->
                "For a Plex server on this network that allows devices without signing in."
            // Kinds other than Plex get this footer only when alsoCovers is set; otherwise there
            // is none.
            kind.alsoCovers != null -> "Works with ${kind.alsoCovers}."
            else -> null
        },
    ) {
        // The form is drawn for every kind. For Plex it has only the Address field.
        connectFormContent(
            kind, address, username, password, error, working, first,
            scope, store, info, model, replacing, canConnect,
        )
    }

    // One error line below both sections. It is set by the sign-in, server-connect and
    // address-connect paths. It is cleared when a sign-in or address connect starts, but not when
    // a server in the picker is tapped.
    error.value?.let {
        Text(
            it,
            Modifier.padding(horizontal = 32.dp, vertical = 4.dp).probe("connectError"),
            style = Type.body.copy(color = theme.tricky),
        )
    }
}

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
    // Order matters: connectingTo is checked first, so while a server connect runs the status row
    // replaces both the sign-in row and the picker.
    when {
        connectingTo.value != null ->
            SectionRow(divider = false) {
                ConnectionStatusRow(connectingTo)
            }
        plexServers.value.isEmpty() -> {
            // The lambda is rebuilt only when these keys change. The MutableState arguments are
            // remembered once in ConnectPage and stay the same objects, so leaving them out of the
            // keys cannot leave the lambda holding stale state.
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
            // Disabled while waiting, so a second tap cannot start a second sign-in job that would
            // overwrite plexJob.
            SectionRow(
                onClick = signInWithPlex,
                divider = false,
                enabled = !waitingForPlex.value,
            ) {
                PlexSignInButton(waitingForPlex)
            }
        }
        else ->
            plexServers.value.forEachIndexed { i, server ->
                val connect = remember(
                    scope,
                    info,
                    replacing,
                    store,
                    model,
                    server,
                ) {
                    {
                        // Tapping a server goes through the same connect path as the single-server
                        // case of the sign-in.
                        onPlexServerClick(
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
                // Every server row but the last draws a divider.
                SectionRow(
                    onClick = connect,
                    divider = i < plexServers.value.lastIndex,
                ) {
                    // The row shows the server's friendly name, built with the host of its first
                    // address.
                    PlexServerRow(server)
                }
            }
    }
}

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
    // The values are read once per composition; the fields and the connect lambda below see these
    // snapshots.
    val address = addressState.value
    val username = usernameState.value
    val password = passwordState.value
    val working = workingState.value
    // The when covers every SourceKind, so adding a kind fails to compile until it has a
    // placeholder here.
    val addressPlaceholder = when (kind) {
        SourceKind.PLEX -> "192.168.1.10:32400"
        SourceKind.EMBY, SourceKind.JELLYFIN -> "192.168.1.10:8096"
        SourceKind.SUBSONIC -> "192.168.1.10:4533"
    }
    // canConnect is captured at composition. The function checks it again, so Enter in any field
    // does nothing while the button would be disabled.
    val connect = {
        connectPageConnectByAddress(
            canConnect, scope, errorState, workingState, kind, info,
            addressState, usernameState, passwordState, replacing, store, model,
        )
    }
    Column(Modifier.padding(vertical = 6.dp)) {
        // Username and password apply to every source but Plex.
        FormField(
            label = "Address",
            value = address,
            onChange = { addressState.value = it },
            placeholder = addressPlaceholder,
            focus = first,
            onSubmit = connect
        )
        if (kind != SourceKind.PLEX) {
            FormField(
                label = "Username",
                value = username,
                onChange = { usernameState.value = it },
                onSubmit = connect
            )
            FormField(
                label = "Password",
                value = password,
                onChange = { passwordState.value = it },
                password = true,
                onSubmit = connect
            )
        }
    }
    // The row is right-aligned, with the spinner to the left of the button while a connect runs.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (working) {
            Spinner()
        }
        // The button and Enter in the fields both call the same connect lambda.
        PrimaryButton(
            label = "Connect",
            onClick = connect,
            enabled = canConnect
        )
    }
}

// Cancels a pending Plex sign-in when the connect page leaves the composition.
private fun DisposableEffectScope.connectPageDisposePlexJob(plexJob: MutableState<Job?>): DisposableEffectResult =
    onDispose { plexJob.value?.cancel() }

// Drops the connect and edit pages, and everything after them, from the page stack.
private fun connectPageDone(model: AddSongModel) {
    // takeWhile keeps only the pages before the first Connect or Edit page. For example, a stack
    // of the sources page, Edit and Connect becomes just the sources page. If the stack starts
    // with one of them, it becomes empty.
    model.pages = model.pages.takeWhile { it !is AddPage.Connect && it !is AddPage.Edit }
}

/**
 * Saves the account, keeping the id and name of the account it replaces, if any.
 */
private fun connectPageSave(replacing: SourceAccount?, store: SourceStore, account: SourceAccount, secret: String) {
    // With a replaced account, the new details are saved under its id and name, so signing in
    // again from the edit page keeps the name that was chosen. Otherwise the account is added as
    // new.
    if (replacing != null) store.update(account.copy(id = replacing.id, name = replacing.name), secret) else store.add(account, secret)
}

/**
 * Connects to the chosen Plex server, saves it as a source and closes the connect pages.
 */
private fun connectPageConnect(
    scope: CoroutineScope, connectingTo: androidx.compose.runtime.MutableState<String?>, info: ClientInfo, replacing: SourceAccount?, store: SourceStore, model: AddSongModel, error: androidx.compose.runtime.MutableState<String?>, server: PlexSignIn.Server,
) {
        // Set before the launch, so the status row appears at once. It is built with no host,
        // since only the server's name is known here.
        connectingTo.value = SourceAccount.friendlyName(server.name, SourceKind.PLEX, null)
        // When this is called from inside the sign-in coroutine, it starts a separate child of the
        // page scope, so cancelling plexJob does not cancel it.
        scope.launch {
            try {
                // The server's access token, not the account's sign-in token, is what gets stored
                // as this source's secret.
                val account = PlexSignIn(info).connect(server)
                connectPageSave(replacing, store, account, server.accessToken)
                // The event is recorded only after the save has returned, with "via" marking the
                // sign-in path.
                Analytics.capture(AnalyticsEvent.SourceConnected, mapOf("kind" to "plex", "via" to "plex_sign_in"))
                // On success the Connect page and any Edit page behind it are popped.
                connectPageDone(model)
            } catch (exception: CancellationException) {
                // Coroutine cancellation arrives as this JVM exception type, so it is rethrown;
                // otherwise leaving the page would show up as an error.
                throw exception
            } catch (exception: Exception) {
                // A failure keeps the page open with the message; the server list stays, so
                // another server can be tried.
                error.value = exception.message ?: "Can't connect"
            } finally {
                // Cleared on success, failure and cancellation, which brings the sign-in row or
                // picker back.
                connectingTo.value = null
            }
        }
}

    /**
     * Runs the browser sign-in: it asks for a pin, opens its approval link, waits for the token,
     * then lists the account's servers. The outcome is either a direct connect, an error, or the
     * picker.
     */
    private fun connectPageSignInWithPlex(
        scope: CoroutineScope,
        error: androidx.compose.runtime.MutableState<String?>,
        waitingForPlex: androidx.compose.runtime.MutableState<Boolean>,
        info: ClientInfo,
        model: AddSongModel,
        connectingTo: androidx.compose.runtime.MutableState<String?>,
        replacing: SourceAccount?,
        store: SourceStore,
        plexServers: androidx.compose.runtime.MutableState<List<PlexSignIn.Server>>,
        plexJob: androidx.compose.runtime.MutableState<Job?>,
    ) {
        // The previous error is cleared before the new attempt, so an old message doesn't linger
        // while waiting.
        error.value = null
        // Set before the launch, so the sign-in row is disabled on the same frame as the tap.
        waitingForPlex.value = true
        val job = scope.launch {
            try {
                val signIn = PlexSignIn(info)
                // start yields the pin whose authUrl is handed to the model's openLink, outside
                // the page.
                val pin = signIn.start()
                model.state.openLink(pin.authUrl.toString())
                // This suspends until the pin is approved. It is the step that cancelling plexJob
                // interrupts when the page is left.
                val token = signIn.waitForToken(pin)
                // The token is used only to list servers; it is not saved.
                val found = signIn.servers(token)
                when {
                    // A single server is connected straight away, without the picker.
                    found.size == 1 -> connectPageConnect(scope, connectingTo, info, replacing, store, model, error, found[0])
                    // With no servers, the error is shown and the sign-in row stays, so it can be
                    // tried again.
                    found.isEmpty() -> error.value = "Your Plex account doesn't have a server yet."
                    else -> plexServers.value = found
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the job when the page leaves is not shown as an
                // error.
                throw exception
            } catch (exception: Exception) {
                error.value = exception.message ?: "Can't connect"
            } finally {
                // Cleared on every outcome. In the one-server case this runs right after the
                // connect is launched, by which time connectingTo is already set.
                waitingForPlex.value = false
            }
        }
        // launch returns at once, so the job is stored while sign-in is still running and can be
        // cancelled later.
        plexJob.value = job
    }

/**
 * Connects by address for any kind using the form's current values, saves the result and pops the
 * connect pages; a failure shows on the page.
 */
private fun connectPageConnectByAddress(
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
    // This guard also covers Enter from a field, which bypasses the button's enabled flag.
    if (!canConnect) return
    error.value = null
    // Set before the launch, so Connect disables and the spinner shows at once.
    working.value = true
    scope.launch {
        try {
            // The when covers every kind, so each kind saves its own secret.
            when (kind) {
                SourceKind.SUBSONIC -> {
                    // For Subsonic the typed password itself is stored as the secret.
                    val account = SubsonicClient.connect(
                        address.value, username.value, password.value, info,
                    )
                    connectPageSave(
                        replacing, store, account, secret = password.value,
                    )
                }

                SourceKind.JELLYFIN, SourceKind.EMBY -> {
                    // For Jellyfin and Emby the returned token is stored, not the password; that
                    // is why the edit page asks for the password again to reconnect.
                    val (account, token) = JellyfinClient.connect(
                        kind, address.value, username.value, password.value, info,
                    )
                    connectPageSave(
                        replacing, store, account, secret = token,
                    )
                }

                SourceKind.PLEX -> {
                    // A Plex address connect stores an empty secret. The edit page treats an empty
                    // secret as not signed in, so it shows the address field for such an account.
                    val account = PlexClient.connect(address.value, info = info)
                    connectPageSave(
                        replacing, store, account, secret = "",
                    )
                }
            }
            // This path records only the kind, with no "via" entry.
            Analytics.capture(
                AnalyticsEvent.SourceConnected,
                mapOf("kind" to kind.rawValue),
            )
            connectPageDone(model)
        } catch (e: CancellationException) {
            // Propagate cancellation instead of rendering it as an error.
            throw e
        } catch (e: Exception) {
            // The state values stay as typed, so the form can be corrected and submitted again.
            error.value = e.message ?: "Can't connect"
        } finally {
            // Cleared on every outcome, which re-enables Connect if the fields still allow it.
            working.value = false
        }
    }
}

@Composable
private fun RowScope.ConnectionStatusRow(connectingTo: MutableState<String?>) {
    // The name takes the free width, and the spinner sits at the end of the row.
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
    // The label follows waitingForPlex, the same flag that disables the row.
    Text(
        if (waitingForPlex.value) "Waiting for Plex…" else "Sign in with Plex",
        style = Type.label.copy(color = theme.mark),
        modifier = Modifier.weight(1f).probe("plexSignIn"),
    )
    // The spinner appears only while waiting for the browser approval.
    if (waitingForPlex.value) Spinner()
}

private fun onPlexServerClick(
    server: PlexSignIn.Server,
    scope: CoroutineScope,
    connectingTo: MutableState<String?>,
    info: ClientInfo,
    replacing: SourceAccount?,
    store: SourceStore,
    model: AddSongModel,
    error: MutableState<String?>,
) {
    // A plain pass-through to the shared Plex connect.
    connectPageConnect(scope, connectingTo, info, replacing, store, model, error, server)
}

@Composable
private fun RowScope.PlexServerRow(server: PlexSignIn.Server) {
    // friendlyName gets the host of the first address, or null when the server lists none.
    Text(
        SourceAccount.friendlyName(
            server.name, SourceKind.PLEX, server.addresses.firstOrNull()?.host,
        ),
        style = Type.label.copy(color = theme.mark),
    )
}

// Page for editing a music source account: a title bar with back, then the sections.
@Composable
fun ColumnScope.EditPage(model: AddSongModel, account: SourceAccount) {
    // The edit page reads the same store and client info as the connect page, through the model's
    // state.
    val store = model.state.sources.store
    val info = model.state.sources.info
    val scope = rememberCoroutineScope()
    val accounts = store.accounts.collectAsState()
    // The account is looked up live by id, so renames in the store show up here. It falls back to
    // the passed account once it is gone, for example right after Remove.
    val current = editPageAccounts(accounts).firstOrNull { it.id == account.id } ?: account
    // These fields are remembered without keys, so they start from current's values on first
    // composition and later store changes do not overwrite what was typed.
    val name = remember { mutableStateOf(current.name) }
    val address = remember { mutableStateOf(addressText(current)) }
    val username = remember { mutableStateOf(current.username.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Status encoding: null means connected, "checking" means a check is running, and any other
    // text is the error to show. It starts as "checking", so the spinner shows before the first
    // check runs.
    val status = remember { mutableStateOf<String?>("checking") }
    val confirmingRemove = remember { mutableStateOf(false) }
    // A Plex account counts as signed in when a non-empty secret is saved for it. An account added
    // by address with an empty secret does not count.
    val signedIn = account.kind == SourceKind.PLEX && !store.secret(account).isNullOrEmpty()
    // For example, leaving the address as it was but typing any password still makes this true.
    // For Plex the username field is ignored.
    val changedConnection = address.value.trim() != addressText(current) ||
        (account.kind != SourceKind.PLEX && username.value != current.username.orEmpty()) ||
        password.value.isNotEmpty()
    // Only trimmed changes count, so adding spaces around the same name does not enable Save.
    val changedName = name.value.trim() != current.name
    // Runs a check when the page opens and again whenever current changes; a change cancels the
    // previous check.
    LaunchedEffect(current) { editPageCheck(store, current, status) }
    // The title uses the live name, so it changes after a rename is stored.
    PageTitle(current.name, "Back", model::back, Icons.chevronLeft)
    ScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
        // All state objects are passed down so the sections and the save routine share them.
        editPageBody(
            signedIn, this, model, account, current, changedName, changedConnection, store, scope,
            info, name, address, username, password, saving, error, status, confirmingRemove,
        )
    }
}

// Plain http addresses without a path are shown as host:port, everything else as the full URL.
private fun addressText(account: SourceAccount) =
    if (account.baseUrl.scheme == "http" &&
        (account.baseUrl.encodedPath == "/" || account.baseUrl.encodedPath.isEmpty()))
        "${account.baseUrl.host}:${account.baseUrl.port}"
    else
        account.baseUrl.toString()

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
    statusState: MutableState<String?>,
    confirmingRemoveState: MutableState<Boolean>,
) = with(scrollColumn) {
    // The name section comes first, and its Enter saves the same as the Save button.
    SectionBlock(
        footer = "How this server appears in Riffalong.",
    ) {
        EditPageFields(
            account, current, nameChanged, connectionChanged, store, model,
            scope, info, nameState, savingState, errorState, addressState,
            passwordState, usernameState,
        )
    }

    SectionBlock {
        // Tapping the status row re-runs the check on the page scope.
        EditPageStatusRow(statusState, scope, store, current)
    }

    if (!plexSignedIn) {
        // A Plex server reached through a Plex account has no address to edit here.
        SectionBlock(
            header = "Connection",
            footer = if (account.kind == SourceKind.PLEX) {
                "This server's address on your network."
            } else {
                "Leave the password empty to keep the one you saved. " +
                    "Riffalong checks the new details with the server before saving them."
            },
        ) {
            // Enter in any connection field runs the same save as the Save button.
            EditConnectionFields(account, addressState, usernameState, passwordState) {
                editPageSave(
                    nameChanged, connectionChanged, store, current, model, scope, savingState,
                    errorState, nameState, account, info, addressState, passwordState, usernameState,
                )
            }
        }
    }
    // Every Plex account gets this row, whether signed in or reached by address; only the footer
    // differs.
    if (account.kind == SourceKind.PLEX) {
        SectionBlock(
            footer = if (plexSignedIn) {
                "If Plex signed Riffalong out, or you'd rather use another Plex account."
            } else {
                "Use your Plex account instead of this network's address."
            },
        ) {
            // Signing in again replaces this account, keeping its id and name.
            PlexReconnectRow(model, current)
        }
    }

    // Drawn only when editPageError returns non-null. It sits outside any SectionBlock, just
    // above the save row and removal.
    editPageError(errorState)?.let { error ->
        Text(
            text = error,
            style = Type.body.copy(color = theme.tricky),
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 4.dp),
        )
    }

    // One Save for the name and the connection alike, below every field it saves.
    EditPageSaveRow(
        nameChanged, connectionChanged, store, current, model, scope, account, info,
        savingState, errorState, nameState, addressState, passwordState, usernameState,
    )

    // Removal comes last, behind its own confirm step.
    SectionBlock {
        RemoveConfirmContent(confirmingRemoveState, store, current, model)
    }
}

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
    addressState: MutableState<String>,
    passwordState: MutableState<String>,
    usernameState: MutableState<String>,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // The spinner shows only during a connection save; a name-only save returns at once.
        if (editPageSaving(savingState)) Spinner()

        // nameChanged and connectionChanged are keys, so the lambda always carries the current
        // flags. The state objects are the ones remembered in EditPage, so they need not be keys.
        val onSave = remember(nameChanged, connectionChanged, store, current, model, scope, account, info) {
            { editPageSave(nameChanged, connectionChanged, store, current, model, scope, savingState, errorState, nameState, account, info, addressState, passwordState, usernameState) }
        }
        // Disabled while saving or when nothing changed; editPageSave checks the same two things
        // again for Enter.
        PrimaryButton(
            "Save",
            onSave,
            enabled = !editPageSaving(savingState) && (nameChanged || connectionChanged),
        )
    }
}

/**
 * Passes the typed name straight into the name state.
 */
private fun editPageNameChanged(nameState: MutableState<String>, it: String) = setEditPageName(nameState, it)

@Composable
private fun ColumnScope.EditPageFields(account: SourceAccount, current: SourceAccount, nameChanged: Boolean, connectionChanged: Boolean, store: SourceStore, model: AddSongModel, scope: CoroutineScope, info: ClientInfo, nameState: MutableState<String>, savingState: MutableState<Boolean>, errorState: MutableState<String?>, addressState: MutableState<String>, passwordState: MutableState<String>, usernameState: MutableState<String>) {
    // The column holds only the name field.
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Enter in the name field saves both the name and any connection edits, the same as Save.
        val onSubmit = remember(nameChanged, connectionChanged, store, current, model, scope, account, info) {
            { editPageSave(nameChanged, connectionChanged, store, current, model, scope, savingState, errorState, nameState, account, info, addressState, passwordState, usernameState) }
        }
        // Remembered without keys, since nameState is the same object for the page's lifetime.
        val onNameChange = remember { { it: String -> editPageNameChanged(nameState, it) } }
        // The placeholder comes from friendlyName with an empty name, the kind and the current
        // host.
        FormField(
            "Name",
            editPageName(nameState),
            SourceAccount.friendlyName("", account.kind, current.baseUrl.host),
            onSubmit = onSubmit,
            onChange = onNameChange,
        )
    }
}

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
        // The address field has no placeholder, so it falls back to its label.
        FormField(
            "Address",
            address.value,
            onSubmit = onSave,
            onChange = { address.value = it }
        )
        // The username and password fields are left out for Plex, just as on the connect page.
        if (account.kind != SourceKind.PLEX) {
            FormField(
                "Username",
                username.value,
                onSubmit = onSave,
                onChange = { username.value = it }
            )
            // An empty password field means the saved secret is kept where the kind allows it; see
            // editPageSave.
            FormField(
                "Password",
                password.value,
                placeholder = "New password",
                password = true,
                onSubmit = onSave,
                onChange = { password.value = it }
            )
        }
    }
}

/** Row that runs the Plex sign-in again for the account being edited. */
@Composable
private fun PlexReconnectRow(model: AddSongModel, current: SourceAccount) {
    // current is pushed as the account to replace. A successful sign-in then updates it in place,
    // and connectPageDone pops both this Edit page and the Connect page.
    SectionRow(
        onClick = { model.push(AddPage.Connect(SourceKind.PLEX, current)) },
        divider = false
    ) {
        Text("Sign in again")
    }
}

/** The edit page's status: checking, connected, or what went wrong. Tapping it checks again. */
@Composable
private fun EditPageStatusRow(
    status: MutableState<String?>,
    scope: CoroutineScope,
    store: SourceStore,
    current: SourceAccount,
) {
    // "checking" is the in-progress value of the status encoding, not an error message.
    val checking = editPageStatus(status) == "checking"
    // A tap starts a new check on the page scope. The row is disabled while one runs and draws no
    // divider.
    SectionRow({ scope.launch { editPageCheck(store, current, status) } }, false, enabled = !checking) {
        // The dot is green only for null. Both "checking" and an error text use the tricky colour.
        Box(Modifier.size(8.dp).background(if (editPageStatus(status) == null) GREEN else theme.tricky, CircleShape))
        // A null status reads "Connected"; any other text is shown as it is.
        Text(
            if (checking) "Checking the server…" else editPageStatus(status) ?: "Connected",
            style = Type.body, modifier = Modifier.weight(1f),
        )
        // The trailing slot shows the spinner while checking, otherwise "Check again".
        if (checking) Spinner() else Text("Check again", style = Type.label.copy(color = theme.mark))
    }
}

// Confirm-removal content of the edit page: a section row until removal is requested,
// then a confirmation row with cancel and remove actions.
@Composable
private fun ColumnScope.RemoveConfirmContent(
    confirmingRemove: MutableState<Boolean>,
    store: SourceStore,
    current: SourceAccount,
    model: AddSongModel,
) {
    // Removal takes two taps: the first only switches to the confirmation row.
    if (!confirmingRemove.value) {
        SectionRow(
            onClick = { confirmingRemove.value = true },
        ) {
            Text("Remove server", color = theme.tricky)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Remove ${current.name}?", style = Type.label)
                Text("Songs you added from it stay in Riffalong.", style = Type.small)
            }
            // Cancel goes back to the single row without touching the store.
            WordPill(label = "Cancel", onClick = { confirmingRemove.value = false })
            // Remove deletes current from the store, then pops this page.
            Pill(
                "Remove server",
                onClick = {
                    store.remove(current)
                    model.back()
                },
                modifier = Modifier.probe("confirmRemove"),
                horizontalPadding = 12.dp,
            ) {
                Text("Remove server", color = theme.tricky)
            }
        }
    }
}

/** The accounts the edit page lists. */
private fun editPageAccounts(accounts: State<List<SourceAccount>>): List<SourceAccount> =
    accounts.value

/**
 * These accessors read and write the page's MutableState objects. A read of .value during
 * composition still subscribes the caller, even through a plain function.
 */
private fun editPageName(name: MutableState<String>): String = name.value
private fun setEditPageName(name: MutableState<String>, value: String) {
    name.value = value
}
private fun editPageAddress(address: MutableState<String>): String = address.value
private fun setEditPageAddress(address: MutableState<String>, value: String) {
    address.value = value
}
private fun editPageUsername(username: MutableState<String>): String = username.value
private fun setEditPageUsername(username: MutableState<String>, value: String) {
    username.value = value
}
private fun editPagePassword(password: MutableState<String>): String = password.value
private fun setEditPagePassword(password: MutableState<String>, value: String) {
    password.value = value
}
private fun editPageSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun setEditPageSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}
private fun editPageError(error: MutableState<String?>): String? = error.value
private fun setEditPageError(error: MutableState<String?>, value: String?) {
    error.value = value
}
private fun editPageStatus(status: MutableState<String?>): String? = status.value
private fun setEditPageStatus(status: MutableState<String?>, value: String?) {
    status.value = value
}
private fun editPageConfirmingRemove(confirmingRemove: MutableState<Boolean>): Boolean = confirmingRemove.value
private fun setEditPageConfirmingRemove(confirmingRemove: MutableState<Boolean>, value: Boolean) {
    confirmingRemove.value = value
}

/** Runs a one-result search to see whether the server answers, and reports the outcome in [status]. */
private suspend fun editPageCheck(store: SourceStore, current: SourceAccount, status: MutableState<String?>) {
    // Set first, so a re-check shows the spinner and disables the row before the network call.
    status.value = "checking"
    // A null client is reported as a missing saved password, and no search is tried.
    val client = store.client(current)
    if (client == null) {
        status.value = "Riffalong's saved password for this server is missing. Enter it again."
        return
    }
    // The search result is discarded; the only thing that matters is whether the call throws.
    status.value = try {
        client.search("a", 1)
        null
    } catch (error: CancellationException) {
        // Rethrown so that leaving the page or starting a new check does not show cancellation as
        // an error.
        throw error
    } catch (error: Exception) {
        // An exception without a message becomes "Can't connect".
        error.message ?: "Can't connect"
    }
}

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
    // Nothing changed, or a save is already running, so a repeated Enter or tap does nothing.
    if (!nameChanged && !connectionChanged) return
    if (editPageSaving(savingState)) return
    // The last error is cleared before each attempt.
    setEditPageError(errorState, null)
    // The name is trimmed for both paths; an empty name is handled differently by each.
    val newName = editPageName(nameState).trim()
    if (!connectionChanged) {
        // Name-only edit: rename in the store.
        store.rename(current, newName)
        // A rename stores and pops at once, with no coroutine and no spinner.
        model.back()
        return
    }
    // Set before the launch, so Save disables and the spinner shows at once.
    setEditPageSaving(savingState, true)
    scope.launch {
        try {
            // Secret saved for this source; a blank password field keeps it.
            val saved = store.secret(current).orEmpty()
            // The address is trimmed before any client sees it.
            val address = editPageAddress(addressState).trim()
            // Each branch yields the account to store paired with the secret to save with it.
            val (updated, secret) = when (account.kind) {
                SourceKind.SUBSONIC -> {
                    // Subsonic's saved secret is the password itself, so a blank field reuses it.
                    // For example, only changing the address reconnects with the stored password.
                    val password = editPagePassword(passwordState).ifEmpty { saved }
                    // Reconnect with the new details before they are stored.
                    val fresh = SubsonicClient.connect(
                        address,
                        editPageUsername(usernameState),
                        password,
                        info,
                    )
                    // The password that was actually used, new or saved, becomes the stored
                    // secret.
                    fresh to password
                }
                SourceKind.JELLYFIN, SourceKind.EMBY -> {
                    // The secret saved for these kinds is a token, not a password, so it cannot
                    // stand in for a blank field. The error is set and the coroutine returns, and
                    // finally still clears saving.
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
                    // The fresh token replaces the old secret.
                    connection.account to connection.token
                }
                // Plex reuses the saved secret, which is empty for an account added by address.
                SourceKind.PLEX -> {
                    // Reconnect with the saved token.
                    PlexClient.connect(address, saved, info) to saved
                }
            }
            // An empty name field takes the name from the freshly connected account.
            val name = newName.ifEmpty { updated.name }
            // current's id is kept, so the store updates the same entry instead of adding one.
            store.update(updated.copy(name = name, id = current.id), secret)
            // "via" marks this save as coming from the edit page.
            Analytics.capture(AnalyticsEvent.SourceConnected, mapOf("kind" to account.kind.rawValue, "via" to "edit"))
            // Only the Edit page is popped, back to the list.
            model.back()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The edit page stays open with the message, and the fields keep what was typed.
            setEditPageError(errorState, e.message ?: "Can't connect")
        } finally {
            // Cleared on success, failure, the missing-password return and cancellation alike.
            setEditPageSaving(savingState, false)
        }
    }
}

