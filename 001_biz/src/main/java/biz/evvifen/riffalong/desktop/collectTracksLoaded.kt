/*
 * Calls tracksLoaded for the tab's current track list and again on each later change, but skips
 * any empty list.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectTracksLoaded(c: SongController) {
    snapshotFlow { c.tab.tracks }.distinctUntilChanged()
        .collect(TracksLoadedCollector(c))
}
