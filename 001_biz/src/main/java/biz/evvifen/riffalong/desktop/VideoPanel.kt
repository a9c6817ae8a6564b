/*
 * Lays out a 48 dp bar of controls for a song that plays as a video. It has play/pause, the clock
 * and duration, a speed menu built from the video's own rates, a question button with a note, and
 * Find your copy. Play goes through state.playPause rather than the video directly, and Find your
 * copy hands controller.song to the desktop state. The speed menu's open flag is local to this
 * bar, while the explanation's flag lives on controller.explainingVideo.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import kotlin.math.roundToInt

/**
 * The controls under the score for a YouTube song: play, the clock and YouTube's own speeds, why
 * there are no stems or loops, and the way to your own copy. Seeking is in YouTube's player.
 */
@Composable
fun VideoPanel(state: DesktopState, controller: SongController) {
    val video = controller.video
    // Collected as state so the clock text recomposes as the video's clock moves.
    val now by video.clock.collectAsState()
    Row(
        Modifier.fillMaxWidth().height(48.dp).background(theme.surface).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label follow video.isPlaying; the action goes through the desktop state, with
        // Space as its hint.
        ToolButton(
            if (video.isPlaying) Icons.pause else Icons.play, if (video.isPlaying) "Pause" else "Play",
            state::playPause, Modifier.probe("play"), hint = "Space",
        )
        // A minimum width of 44 dp keeps the duration beside it from shifting as the clock text
        // gets narrower.
        Text(time(now), style = Type.clock, modifier = Modifier.widthIn(min = 44.dp))
        Text(time(video.duration), style = Type.time)
        // The weighted spacer takes the leftover width, pushing speed, the question and Find your
        // copy to the right end.
        Spacer(Modifier.weight(1f))
        // Remembered per composition; the menu shows only while this is true and the player has
        // listed its rates.
        var speeds by remember { mutableStateOf(false) }
        Box {
            Tip("Speed", "[  ]") {
                Pill("Speed", { speeds = true }, Modifier.probe("videoSpeed")) { tint ->
                    Icon(Icons.speed, null, Modifier.size(16.dp), tint = tint)
                    // The rate shows as a whole percent: 0.75 reads 75%.
                    Text("${(video.rate * 100).roundToInt()}%", maxLines = 1, style = Type.pill.copy(color = tint))
                }
            }
            // The player says which speeds it has once it's ready; until then there's no menu.
            if (speeds && video.rates.isNotEmpty()) {
                DropMenu({ speeds = false }, 160.dp) {
                    for (rate in video.rates) {
                        // Each row closes the menu before setting the rate. The tick goes on the
                        // row whose rate equals video.rate exactly.
                        MenuRow("${(rate * 100).roundToInt()}%", {
                            speeds = false
                            video.setRate(rate)
                        }, selected = rate == video.rate)
                    }
                }
            }
        }
        Box {
            // The open state is kept on the controller: set true here, and false when the note's
            // menu is dismissed.
            ToolButton(
                Icons.question, "Why no stems or loops?", { controller.explainingVideo = true },
                tint = theme.muted, open = controller.explainingVideo,
            )
            if (controller.explainingVideo) {
                // The 300 dp width gives the long note room to wrap.
                DropMenu({ controller.explainingVideo = false }, 300.dp) {
                    // Text only, with no controls: it explains why stems, slow-down and loops are
                    // unavailable here.
                    MenuNote("YouTube's terms of service don't allow downloading and working directly with audio. If you acquire your own copy from another source, you'll gain access to stems, slow-down, and loops.")
                }
            }
        }
        // Hands the current song to the desktop state to look for a local copy.
        PrimaryButton("Find your copy", { state.findYourCopy(controller.song) })
    }
}
