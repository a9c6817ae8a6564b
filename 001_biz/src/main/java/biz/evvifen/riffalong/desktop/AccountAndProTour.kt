/*
 * Runs a scripted, narrated tour of the account and Pro features as an extension of TutorialRun,
 * driving the interface through pointer moves, clicks, typing and timed pauses. Each step shows a
 * line and then waits in awaitLine before the next begins. While the tour runs, state.openLink is
 * swapped for a collector and restored in finally. The subscription step runs a shell script found
 * under the user's home directory, on Dispatchers.IO. Afterwards the account is deleted and the
 * account, alert and paywall state is cleared.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.pro.ProReason
import biz.evvifen.riffalong.pro.ProStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TutorialRun.accountAndProTour() {
    // Every link passed to state.openLink during the tour is added here and is not handed to the
    // previous handler.
    val opened = mutableListOf<String>()
    // The original handler is kept so the finally block can put it back, even if a step throws or
    // the coroutine is cancelled.
    val before = state.openLink
    // Collect links instead of opening them while the tutorial runs.
    state.openLink = { opened.add(it) }
    try {
    // The tour starts signed out, so the email and code steps below have something to show.
    if (AccountStore.isSignedIn) AccountStore.signOut()
    ProStore.holdForTests(null)
    ProStore.refresh()
    hold(300)

    // 1. What an account buys.
    line("An account is optional. Everything on this computer works without one. With one, Pro follows you to your other devices.")
    click("you")
    hold(700)
    moveTo("menu.Sign in")
    awaitLine()

    // 2. The wall itself.
    line("On the free plan you can add three songs a month. Speed, pitch and the speed trainer come with Pro, and so do as many songs as you like.")
    click("menu.Sign in")
    hold(100)
    // Straight after the Sign in click, signingIn is cleared and the paywall is set with
    // ProReason.Speed, so the paywall is what comes up next.
    state.signingIn = false
    ProStore.paywall.value = ProReason.Speed
    hold(1500)
    awaitLine()

    // 3. The free week.
    line("Yearly has a free week. Choose one and start.")
    moveTo("plan.riffalong.pro.monthly")
    hold(700)
    moveTo("plan.riffalong.pro.yearly")
    hold(500)
    click("primary.Start free trial")
    hold(400)
    awaitLine()

    // 4. Signing in with an email code.
    line("It asks who you are first. Type your email, and Riffalong sends you a six-digit code.")
    typeText("pro-test@mail.example")
    hold(300)
    // Enter submits the email that was just typed.
    keyDown(java.awt.event.KeyEvent.VK_ENTER)
    hold(1200)
    awaitLine()

    line("Type the code, and it carries on to Stripe, in your browser. Riffalong never sees your card.")
    typeText("424242")
    hold(2000)
    awaitLine()

    // 5. Turning Pro on.
    line("Finish there, and Pro turns on here by itself. If it hasn't, Check again asks.")
    moveTo("word.Check again")

    // This path is fixed and relative to the user's home directory.
    val script = File(System.getProperty("user.home"), "Code/riffalong-server/scripts/stripe-test.sh")
    // The script is run inside Dispatchers.IO instead of on the tour's own dispatcher.
    withContext(Dispatchers.IO) { subscribeWithTestScript(script) }

    hold(4000)
    awaitLine()

    // 6. The account page and Manage subscription.
    state.alert = null
    line("Under You, then Account, you can see your plan. Manage subscription opens Stripe's own page, to cancel, change plan or change your card.")
    state.showAccount = true
    hold(800)
    moveTo("manageSubscription")
    hold(1200)
    awaitLine()

    // 7. The rest of it, and the way out, which stops paying.
    line("Suggestions, words and shared edits are here too, and signing out, and deleting your account, which stops the subscription first.")
    moveTo("switch.Suggest songs from the music on this computer")
    hold(900)
    moveTo("deleteAccount")
    hold(900)
    awaitLine()

    // runCatching swallows any failure from deleteAccount, so the state reset below still runs.
    runCatching { AccountStore.deleteAccount() }
    state.showAccount = false
    state.alert = null
    ProStore.paywall.value = null
    ProStore.checkoutPage.value = null

    } finally {
    state.openLink = before
    }
    // This sits after the finally block, so it runs only when the tour finishes without throwing.
    ProStore.holdForTests(true)
    hold(300)
}
