package biz.evvifen.riffalong.desktop

/**
 * Implements () -> Unit so it can be handed on as a plain no-argument callback.
 */
internal class AddSongAction(private val state: DesktopState) : () -> Unit { override operator fun invoke() = state.addSong() }
