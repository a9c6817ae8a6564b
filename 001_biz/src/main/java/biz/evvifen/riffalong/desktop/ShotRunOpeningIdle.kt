package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene

/** An empty step: nothing is done to the scene. */
private suspend fun openingIdle(scene: ImageComposeScene) = Unit
