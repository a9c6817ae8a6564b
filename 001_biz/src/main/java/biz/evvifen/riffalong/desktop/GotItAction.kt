/*
 * Wraps controller.gotItSong in a no-argument function object, for use wherever a () -> Unit is
 * expected.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

private class GotItAction(private val controller: SongController) : () -> Unit {
    override fun invoke() {
        controller.gotItSong()
    }
}
