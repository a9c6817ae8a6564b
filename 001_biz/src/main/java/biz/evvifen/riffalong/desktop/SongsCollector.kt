package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.FlowCollector

/** Library song list changed: pass the new list on to the controller. */
internal class SongsCollector(private val c: SongController) : FlowCollector<List<Song>> {
    /**
     * Every emitted list is passed on, including empty and repeated ones.
     */
    override suspend fun emit(value: List<Song>) {
        c.songsChanged(value)
    }
}
