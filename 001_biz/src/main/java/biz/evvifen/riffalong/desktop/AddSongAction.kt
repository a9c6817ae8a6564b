package biz.evvifen.riffalong.desktop

/**
 * Starts adding a song, with [DesktopState.addSong]'s default argument.
 * Implements () -> Unit so it can be handed on as a plain no-argument callback.
 */
internal class AddSongAction(private val state: DesktopState) : () -> Unit {
    /**
     * No arguments are passed, so every invocation relies on the same default.
     */
    override operator fun invoke() = state.addSong()
}
