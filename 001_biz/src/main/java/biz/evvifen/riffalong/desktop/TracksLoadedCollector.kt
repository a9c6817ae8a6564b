package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.TabController

import kotlinx.coroutines.flow.FlowCollector

/** Track list changed: once it is non-empty, let the controller know the tracks are loaded. */
internal class TracksLoadedCollector(private val c: SongController) : FlowCollector<List<TabController.TrackInfo>> {
    override suspend fun emit(value: List<TabController.TrackInfo>) {
        // Every non-empty change triggers tracksLoaded, not just the first one.
        if (value.isEmpty()) return
        c.tracksLoaded()
    }
}
