/*
 * Passes each song list the library emits on to songsChanged.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.RiffalongApp
import biz.evvifen.riffalong.song.SongController

internal suspend fun collectSongs(app: RiffalongApp, c: SongController) {
    app.library.songs.collect(SongsCollector(c))
}
