package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.FlowCollector

/** Shown tracks changed: sync if needed and load practice state for the new shown set. */
internal class ShownTracksCollector(private val c: SongController) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        // Sync runs first, so practice loads after any sync has happened.
        c.autoSyncIfNeeded()
        c.loadPractice()
    }
}
