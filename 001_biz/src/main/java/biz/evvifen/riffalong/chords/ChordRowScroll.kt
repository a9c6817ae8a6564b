package biz.evvifen.riffalong.chords

import androidx.compose.foundation.lazy.LazyListState

// Keeps the playing row in view, one row of context above it.
internal suspend fun scrollToPlayingRow(isPlaying: Boolean, currentRow: Int?, list: LazyListState) {
    // Follows only during playback; a null row leaves the list where it is.
    if (isPlaying && currentRow != null) {
        // maxOf clamps row 0 to index 0 rather than -1.
        list.animateScrollToItem(maxOf(0, currentRow - 1))
    }
}

// Jumps straight to the current row, one row of context above it.
internal suspend fun scrollToCurrentRow(currentRow: Int?, list: LazyListState) {
    // Unanimated, unlike scrollToPlayingRow; a null row is a no-op.
    currentRow?.let {
        list.scrollToItem(maxOf(0, it - 1))
    }
}
