package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.FlowCollector

/** Reacts to the player starting or stopping: tells practice about it, saves practice on stop, and
 *  marks the tab as playing only once any count-in is over. */
internal class PlayingCollector(private val c: SongController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Read the time once so practice gets matching player and tab positions.
        val t = c.player.currentTime
        c.practice.playingChanged(value, t, c.tab.timeMap.tabTime(t))
        // Practice is saved only on stop, after it has recorded the stop.
        if (!value) c.savePractice()
        // While counting in, the tab is not marked as playing.
        c.tab.setPlaying(value && !c.player.isCountingIn.value)
        KeepAwake.set(value)          // keep the screen awake while playing; release on stop
        c.advanceCoach()
    }
}
