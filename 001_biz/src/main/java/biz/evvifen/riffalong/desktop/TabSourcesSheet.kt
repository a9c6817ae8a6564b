/*
 * Shows a focusable, centred popup listing where the song's tab can come from. Clicking outside,
 * pressing Close and picking any row all call onDone, so the caller owns hiding the sheet. The
 * recommended row and Find online set state.tabBrowser to a URL, and Choose a file hands over to
 * state.addTab. Each row calls onDone before it acts, so the sheet is already asked to close when
 * the next step starts.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow

/**
 * Where the song's tab comes from: the tab other players picked, the tab site in its own window
 * (its Download button attaches the tab), or a file on this computer.
 */
@Composable
fun TabSourcesSheet(state: DesktopState, c: SongController, onDone: () -> Unit) {
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDone,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(440.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The heading follows the song's tab file name: with one it reads "Change tab", and
            // with null it reads "Add a tab".
            Text(if (c.song.tabFileName != null) "Change tab" else "Add a tab", style = Type.hero)
            SectionBlock {
                // This row is shown only when the controller has a recommended tab, and its detail
                // line is that tab's chosenBy text.
                c.recommendedTab?.let { tab ->
                    SourceRow("Recommended tab", tab.chosenBy) { onDone(); state.tabBrowser = tab.url }
                }
                SourceRow("Find online", "Opens the tab site in its own window. Click Download on a tab to add it.") {
                    onDone()
                    // The search address is built from the current song by TabSearch.url.
                    state.tabBrowser = TabSearch.url(c.song)
                }
                SourceRow("Choose a file…", "A Guitar Pro or MusicXML file on this computer.") {
                    onDone()
                    state.addTab()
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                PrimaryButton("Close", onDone)
            }
        }
    }
}

/**
 * One source: a title over a detail line, then a chevron. The whole row is the click target.
 */
@Composable
private fun SourceRow(title: String, detail: String, onClick: () -> Unit) {
    SectionRow(onClick = onClick) {
        // The text column takes all the width left over, which pushes the chevron to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = Type.label)
            Text(detail, style = Type.small)
        }
        // The chevron is only decoration, so it has no content description.
        Icon(Icons.chevronRight, null, Modifier.size(16.dp), tint = theme.muted)
    }
}
