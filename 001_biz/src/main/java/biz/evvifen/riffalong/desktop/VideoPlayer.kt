package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.youtube.VideoBrowser
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The video column: the one shared video browser at 16:9 across the column, with the player's
 * error under it. [controller] is the song's whose video shows; with none, the browser stays
 * attached at 1 dp, as the score's does, so it isn't torn down between videos. The controller
 * loads its video when its song opens.
 */
@Composable
fun VideoPlayer(controller: SongController?) {
    // The column is only composed once the browser exists.
    val component = VideoBrowser.component ?: return
    SwingPanel(
        factory = { JPanel(BorderLayout()).apply { add(component, BorderLayout.CENTER) } },
        modifier = if (controller != null) Modifier.fillMaxWidth().height(VIDEO_WIDTH * 9 / 16).probe("videoPlayer")
        else Modifier.size(1.dp),
        background = theme.ground,
    )
    controller?.video?.errorMessage?.let {
        Text(it, Modifier.padding(16.dp), style = Type.small)
    }
}
