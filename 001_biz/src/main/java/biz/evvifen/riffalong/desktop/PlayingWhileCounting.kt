package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

/**
 * Collector for the [Player.isCountingIn] flow that sets the tab's playing flag only while
 * the player is playing and not counting in.
 * @suppress
 */
public suspend fun playingWhileCounting(controller: SongController): Nothing =
    controller.player.isCountingIn.collect {
        // Runs only when counting-in changes; isPlaying is sampled here, not observed.
        controller.tab.setPlaying(controller.player.isPlaying.value && !it)
    }
