package biz.evvifen.riffalong.desktop

import kotlinx.coroutines.delay

/** Clear [message] from the status bar after a few seconds, so it doesn't linger. */
internal suspend fun clearNoticeAfterDelay(state: DesktopState, message: String) {
    // 5000 ms gives the notice time to be read before it clears.
    delay(5000)
    // Clear only if unchanged, so a newer notice set meanwhile stays.
    if (state.editor.notice == message) state.editor.notice = null
}
