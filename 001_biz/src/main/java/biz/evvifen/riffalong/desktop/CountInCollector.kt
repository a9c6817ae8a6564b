package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.FlowCollector

/** Count-in setting changed: let the player react to it. */
internal class CountInCollector(private val c: SongController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is unused; every emission calls countInChanged.
        c.player.countInChanged()
    }
}
