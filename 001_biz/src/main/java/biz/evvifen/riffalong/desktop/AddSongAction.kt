package biz.evvifen.riffalong.desktop

/** Starts adding a song, with [DesktopState.addSong]'s default argument. */
private class AddSongAction(private val state: DesktopState) : () -> Unit {
    /**
     * No arguments are passed, so every invocation relies on the same default.
     */
    override fun invoke() = state.addSong()
}
