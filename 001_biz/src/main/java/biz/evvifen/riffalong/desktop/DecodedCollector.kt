package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.FlowCollector

/** Set of decoded songs changed: once it contains this song, tell the controller its audio is ready. */
internal class DecodedCollector(private val id: String, private val c: SongController) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Runs on every emission containing id, so decodedReady may repeat.
        if (id in value) c.decodedReady()
    }
}
