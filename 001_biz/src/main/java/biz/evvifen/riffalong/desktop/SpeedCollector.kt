package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies each emitted speed to the tab and advances the coach.
 * @suppress
 */
public class SpeedCollector(
    private val controller: SongController,
) : FlowCollector<Float> {

    /**
     * No deduplication here: every emitted value, even a repeat, advances the coach once.
     */
    override suspend fun emit(value: Float) {
        controller.tab.setSpeed(value)
        controller.advanceCoach()
    }
}
