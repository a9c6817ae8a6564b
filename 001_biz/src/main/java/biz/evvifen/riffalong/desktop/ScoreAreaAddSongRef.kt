/*
 * Wraps DesktopState.addSong as a no-argument function object that forwards each call.
 */
package biz.evvifen.riffalong.desktop

internal class ScoreAreaAddSongRef(private val receiver: DesktopState) : () -> kotlin.Unit {
    override fun invoke() {
        receiver.addSong()
    }
}
