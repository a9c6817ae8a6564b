package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.theme.theme
import kotlinx.coroutines.launch

/**
 * Sign in by a code sent by email. At launch it can be skipped; closing it then counts as
 * skipping, so the prompt isn't shown at the next launch.
 */
@Composable
fun SignInSheet(state: DesktopState, atLaunch: Boolean) {
    val close = remember(atLaunch, state) { SignInSheetClose(atLaunch, state) }
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(420.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(if (atLaunch) "Welcome to Riffalong" else "Sign in", style = Type.hero)
            Text(
                "An account is optional. Everything on this computer works without one. " +
                    "With one, Pro and your songs follow you to your other devices.",
                style = Type.body.copy(color = theme.muted),
            )
            SignInForm(state, onSignedIn = close)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                WordPill(if (atLaunch) "Skip" else "Cancel", close)
            }
        }
    }
}

/** Closes the sign-in sheet; closing the launch prompt while signed out skips sign-in. */
internal fun signInSheetClose(atLaunch: Boolean, state: DesktopState) {
    if (atLaunch && !AccountStore.isSignedIn) AccountStore.skipSignIn()
    state.signingIn = false
    state.signingInAtLaunch = false
}

/**
 * The email, then the six-digit code it's sent. The code is checked as soon as six digits are
 * typed; [onSignedIn] runs once it's accepted. Also the paywall's "who are you" step.
 */
@Composable
internal fun SignInForm(state: DesktopState, onSignedIn: () -> Unit) {
    // The window's scope, so a sign-in under way finishes even if the sheet closes first.
    val scope = state.scope
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // True once a code was sent to [email].
    var sent by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // The field in front takes the typing, on opening and after each step.
    LaunchedEffect(sent) { runCatching { focus.requestFocus() } }

    fun send() {
        if (working || !email.contains('@')) return
        working = true
        problem = null
        scope.launch {
            try {
                AccountStore.sendCode(email.trim())
                sent = true
            } catch (e: Exception) {
                problem = e.message ?: "Couldn't send the code."
            } finally {
                working = false
            }
        }
    }

    fun verify() {
        working = true
        problem = null
        scope.launch {
            try {
                AccountStore.verify(email.trim(), code)
                onSignedIn()
            } catch (e: Exception) {
                problem = e.message ?: "That code didn't work."
                code = ""
            } finally {
                working = false
            }
        }
    }

    Box(Modifier.typing(state)) {
        if (!sent) {
            FormField("Email", email, placeholder = "you@example.com", focus = focus, onSubmit = ::send) { email = it }
        } else {
            FormField("Code", code, placeholder = "6 digits", focus = focus) { typed ->
                code = typed.filter(Char::isDigit).take(6)
                if (code.length == 6 && !working) verify()
            }
        }
    }
    if (sent) {
        Text("We sent a code to ${email.trim()}.", style = Type.small)
    }
    problem?.let { Text(it, style = Type.small.copy(color = theme.accent)) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!sent) PrimaryButton("Send code", ::send, enabled = !working && email.contains('@'))
        else WordPill("Use another email", { sent = false; code = "" }, enabled = !working)
    }
}

/**
 * For a sheet's text field: while it has the focus, the window's shortcuts let the typing through
 * (Main's key handler), and leaving the sheet hands them back.
 */
@Composable
internal fun Modifier.typing(state: DesktopState): Modifier {
    DisposableEffect(state) { onDispose { state.searchFocused = false } }
    return onFocusChanged { state.searchFocused = it.hasFocus }
}
