/*
 * Passes every isPlaying value to PlayingCollector; declared Nothing, so it never returns
 * normally.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

internal suspend fun collectPlaying(c: SongController): Nothing = c.player.isPlaying.collect(PlayingCollector(c))
