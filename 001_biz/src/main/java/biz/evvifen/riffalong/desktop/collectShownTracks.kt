/*
 * Runs autoSyncIfNeeded and then loadPractice for the tab's current shown tracks, and again each
 * time that list changes.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.snapshotFlow

import biz.evvifen.riffalong.song.SongController

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectShownTracks(c: SongController) =
    snapshotFlow { c.tab.shownTracks }.distinctUntilChanged()
        .collect(ShownTracksCollector(c))
