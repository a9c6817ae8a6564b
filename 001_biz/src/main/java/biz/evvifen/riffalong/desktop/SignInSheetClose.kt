package biz.evvifen.riffalong.desktop

/** Closes the sign-in sheet for the given launch mode and state. */
internal class SignInSheetClose(
    private val atLaunch: Boolean,
    private val state: DesktopState,
) : () -> Unit {
    /**
     * Holds both values so it can stand in as a plain callback.
     */
    override fun invoke() = signInSheetClose(atLaunch, state)
}
