package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState

import biz.evvifen.riffalong.pro.ProStore

/** Open the account portal, keeping any failure's message as the problem. */
suspend fun openProLink(
    state: DesktopState,
    problem: MutableState<String?>,
    opening: MutableState<Boolean>,
) {
    // e.message may be null, and then the problem is cleared rather than set.
    try {
        state.openLink(ProStore.portal())
    } catch (e: Exception) {
        problem.value = e.message
    } finally {
        // Cleared whether opening succeeds or fails, so the flag never stays set.
        opening.value = false
    }
}
