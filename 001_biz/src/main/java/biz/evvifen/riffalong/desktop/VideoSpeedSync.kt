package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow
import biz.evvifen.riffalong.song.SongController
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Collector for the [VideoPlayer.rate] flow that mirrors the video player's rate into
 * [SongController.tab]'s playback speed for video songs. No-op when the open song is not
 * a video.
 * @suppress
 */
public suspend fun videoSpeedSync(controller: SongController) =
    snapshotFlow { controller.video.rate }.distinctUntilChanged().collect {
        // Rates emitted while a non-video song is open are dropped, not replayed when a video
        // opens.
        if (controller.song.isVideo) controller.tab.setSpeed(it)
    }
