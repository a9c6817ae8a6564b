package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene

/** An empty step: nothing is done to the scene. */
private suspend fun `runIdle`(scene: ImageComposeScene) = Unit
