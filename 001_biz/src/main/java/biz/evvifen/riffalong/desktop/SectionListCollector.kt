package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.flow.FlowCollector

// passes the controller's bar for each incoming value on downstream
private class SectionListCollector(private val controller: SongController, private val collector: FlowCollector<Int?>) : FlowCollector<Double> {
    /**
     * One value goes downstream per incoming value. A null from bar passes on as is, and repeats
     * are not dropped.
     */
    override suspend fun emit(value: Double) {
        collector.emit(controller.bar(value))
    }
}
