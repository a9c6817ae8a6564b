package biz.evvifen.riffalong.pro

import kotlinx.coroutines.flow.FlowCollector

// On an account change, drop the loaded plans and refresh.
internal object AccountChangeCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Cleared before refresh so the previous account's plans stop showing meanwhile.
        ProStore._plans.value = emptyList()
        ProStore.refresh()
    }
}
