/*
 * Advances the coach once for every value the player's muted flow emits.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.SongController

suspend fun observeMuted(controller: SongController) {
    controller.player.muted.collect { controller.advanceCoach() }
}
