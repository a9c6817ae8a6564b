package biz.evvifen.riffalong.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the suggestions on every emission. */
internal class SuggestionsCollector(private val state: DesktopState) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored; every emission triggers a full reload.
     */
    override suspend fun emit(value: Unit) {
        state.loadSuggestions()
    }
}
