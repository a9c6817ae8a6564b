package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

suspend fun observeRate(controller: SongController) {
    // Suspends while collecting; every emitted rate goes to SpeedCollector.
    controller.player.rate.collect(SpeedCollector(controller))
}
