package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

suspend fun observeRate(controller: SongController) {
    // Suspends while collecting; every emitted rate goes to RateCollector.
    controller.player.rate.collect(RateCollector(controller))
}
