/*
 * Lists the libraries named in CREDITS inside a centred popup that scrolls past a set height.
 * Clicking a row passes the credit's address to state.openLink rather than opening it directly, so
 * whatever handler the desktop state holds at that moment decides what happens. Dismissing the
 * popup and pressing Done both call the same onClose, which the caller supplies.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow

/** A library Riffalong is built on: its name, what it does here, its licence and its home page. */
private class Credit(val name: String, val use: String, val licence: String, val url: String)

/**
 * The list order is the display order; each entry becomes one row, with its licence on the right.
 */
private val CREDITS = listOf(
    Credit("Kotlin", "The language, and its standard library", "Apache 2.0", "https://kotlinlang.org"),
    Credit("kotlinx.coroutines", "Work in the background", "Apache 2.0", "https://github.com/Kotlin/kotlinx.coroutines"),
    Credit("kotlinx.serialization", "Reading and writing JSON", "Apache 2.0", "https://github.com/Kotlin/kotlinx.serialization"),
    Credit("Compose Multiplatform", "The window and everything in it", "Apache 2.0", "https://github.com/JetBrains/compose-multiplatform"),
    Credit("Skiko", "Drawing, on Skia", "Apache 2.0", "https://github.com/JetBrains/skiko"),
    Credit("Material Icons", "Some of the icons", "Apache 2.0", "https://fonts.google.com/icons"),
    Credit("OkHttp", "Talking to servers", "Apache 2.0", "https://square.github.io/okhttp/"),
    Credit("Coil", "Loading artwork", "Apache 2.0", "https://coil-kt.github.io/coil/"),
    Credit("JNA", "Reaching the system's own libraries", "Apache 2.0", "https://github.com/java-native-access/jna"),
    Credit("ONNX Runtime", "Running the models on this computer", "MIT", "https://onnxruntime.ai"),
    Credit("Demucs", "Splitting songs into parts", "MIT", "https://github.com/facebookresearch/demucs"),
    Credit("Beat This!", "Finding the beats", "MIT", "https://github.com/CPJKU/beat_this"),
    Credit("Java Chromium Embedded Framework", "The score and the tab browser", "BSD", "https://github.com/chromiumembedded/java-cef"),
    Credit("jcefmaven", "Bringing JCEF in", "Apache 2.0", "https://github.com/jcefmaven/jcefmaven"),
    Credit("alphaTab", "Showing and playing tabs", "MPL 2.0", "https://www.alphatab.net"),
    Credit("FFmpeg", "Reading and writing audio", "LGPL 2.1", "https://ffmpeg.org"),
    Credit("PocketSphinx", "Writing down the words", "BSD", "https://github.com/cmusphinx/pocketsphinx"),
)

/** The libraries the app uses, each opening its home page. */
@Composable
fun AcknowledgementsSheet(state: DesktopState, onClose: () -> Unit) {
    // Being focusable lets the popup take keys, and a click outside calls onClose.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onClose,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(480.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Acknowledgements", style = Type.hero)
            Text("Riffalong is built on the work of these projects. Thank you.", style = Type.body.copy(color = theme.muted))
            // Capped at 420 dp, so a longer list scrolls and the Done row stays in view.
            ScrollColumn(Modifier.heightIn(max = 420.dp)) {
                SectionBlock {
                    for (credit in CREDITS) {
                        // The whole row is the click target, not just the name.
                        SectionRow(onClick = { state.openLink(credit.url) }) {
                            // The weight lets the name column take the spare width, which pushes
                            // the licence to the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(credit.name, style = Type.label)
                                Text(credit.use, style = Type.small)
                            }
                            Text(credit.licence, style = Type.small)
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                PrimaryButton("Done", onClose)
            }
        }
    }
}
