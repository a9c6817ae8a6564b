package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect

/** If found, click the centre of [moreAt] at twice its coordinates, then let the scene settle. */
private suspend fun ShotRun.`openingMoreAt`(scene: ImageComposeScene, moreAt: Rect?) = moreAt?.let {
    // Coordinates are doubled, so a rect centred at (40, 10) is clicked at (80, 20).
    click(scene, it.center.x * 2, it.center.y * 2)
    settle(scene, 250)
} ?: Unit
