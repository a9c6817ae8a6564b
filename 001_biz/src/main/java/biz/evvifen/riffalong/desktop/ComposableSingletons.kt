/*
 * Builds a desktop preview that lays out the app's icons as a labelled grid, and a second preview
 * that shows the same grid inside DesktopTheme. Both are composable lambdas held as values on a
 * singleton object, not declared as functions. iconShowcase takes its colours from theme and its
 * text style from Type. themedShowcase hands the iconShowcase lambda itself to DesktopTheme.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import biz.evvifen.riffalong.theme.theme

object ComposableSingletons {

    // Grid of every icon, seven per row, each shown large and small with its name.
    val iconShowcase = @Composable {
        // Each pair keeps a display label next to its image, and that label serves as both the
        // icon's content description and its caption.
        val icons = listOf(
            "speaker" to Icons.speaker, "speakerOff" to Icons.speakerOff,
            "guitar" to Icons.guitar, "bass" to Icons.bass, "drums" to Icons.drums, "keys" to Icons.keys, "mic" to Icons.mic,
            "speed" to Icons.speed, "trainer" to Icons.trainer, "pitch" to Icons.pitch, "loop" to Icons.loop,
            "metronome" to Icons.metronome, "mix" to Icons.mix, "sections" to Icons.sections, "practice" to Icons.practice,
            "more" to Icons.more, "pencil" to Icons.pencil, "chevron" to Icons.chevron, "chevronUp" to Icons.chevronUp,
            "fullScreen" to Icons.fullScreen, "fullScreenExit" to Icons.fullScreenExit, "waveform" to Icons.waveform,
            "sort" to Icons.sort, "add" to Icons.add, "search" to Icons.search, "undo" to Icons.undo, "redo" to Icons.redo,
            "ear" to Icons.ear, "sidebar" to Icons.sidebar, "flag" to Icons.flag, "question" to Icons.question,
            "keyboard" to Icons.keyboard,
            "tabFile" to Icons.tabFile, "tapSync" to Icons.tapSync, "delete" to Icons.delete,
            "play" to Icons.play, "pause" to Icons.pause, "check" to Icons.check, "close" to Icons.close, "remove" to Icons.remove,
        )
        Column(
            Modifier.fillMaxSize().background(theme.surface).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
        ) {
            // The 40 entries chunked by 7 give five full rows and a last row of 5. The shorter row
            // just holds fewer cells, and the column's Start alignment keeps it at the left edge.
            icons.chunked(7).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { (name, img) ->
                        Column(Modifier.width(72.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The same image is drawn at 32dp in the mark colour, then at 18dp
                                // in the ink colour, so both sizes and tints can be compared side
                                // by side.
                                Icon(img, name, tint = theme.mark, modifier = Modifier.size(32.dp))
                                Icon(img, name, tint = theme.ink, modifier = Modifier.size(18.dp))
                            }
                            // With maxLines set to 1, every caption stays one line tall, so the
                            // cells in a row keep the same height.
                            Text(name, maxLines = 1, style = Type.small)
                        }
                    }
                }
            }
        }
    }

    val themedShowcase = @Composable {
        // iconShowcase is passed as a lambda value and is not called here, so DesktopTheme
        // receives it as its content.
        DesktopTheme(iconShowcase)
    }
}
