package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.FlowCollector

/** Metronome preference toggled: let the controller update the metronome. */
internal class MetronomeCollector(private val c: SongController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is unused; any emission triggers a metronome update.
        c.updateMetronome()
    }
}
