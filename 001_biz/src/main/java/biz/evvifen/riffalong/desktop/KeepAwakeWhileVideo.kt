package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Collector for the [VideoPlayer.isPlaying] flow that keeps the screen awake while a video
 * song is playing and releases it when paused. No-op when the open song is not a video.
 * @suppress
 */
public suspend fun keepAwakeWhileVideo(controller: SongController) =
    snapshotFlow { controller.video.isPlaying }.distinctUntilChanged().collect {
        // The song type is read only at emission time, so opening another song triggers nothing by
        // itself.
        if (controller.song.isVideo) KeepAwake.set(it)
    }
