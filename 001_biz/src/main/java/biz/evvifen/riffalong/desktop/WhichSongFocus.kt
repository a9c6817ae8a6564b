package biz.evvifen.riffalong.desktop

import androidx.compose.ui.focus.FocusRequester

/** WhichSongSheet: request focus once the sheet is composed, ignoring failures. */
internal suspend fun requestWhichSongFocus(focus: FocusRequester) {
    // runCatching drops any exception from requestFocus; the caller never sees it.
    runCatching { focus.requestFocus() }
}
