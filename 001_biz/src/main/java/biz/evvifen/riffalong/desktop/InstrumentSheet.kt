package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.practice.GuitarStyle
import biz.evvifen.riffalong.practice.Instrument
import biz.evvifen.riffalong.theme.theme

/**
 * What do you play? The instrument picks the part each song follows, and for a guitar, which
 * guitar part. Saved as it's picked; asked again at the next launch while none is picked.
 */
@Composable
fun InstrumentSheet(onDone: () -> Unit) {
    val instrument = Instrument.from(Prefs.instrument)
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDone,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier.width(520.dp).background(theme.raised, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("What do you play?", style = Type.hero)
            Text("Riffalong follows that part of each song: its tab track, and its part in the mix.", style = Type.body.copy(color = theme.muted))
            Segmented(
                Instrument.entries.map { it to it.displayName },
                instrument,
                { Prefs.instrument = it?.raw ?: "" },
                Modifier.fillMaxWidth(),
            )
            if (instrument == Instrument.Guitar) {
                Text("Which guitar part?", style = Type.heading)
                Segmented(
                    GuitarStyle.entries.map { it to it.displayName },
                    GuitarStyle.from(Prefs.guitarStyle),
                    { Prefs.guitarStyle = it?.raw ?: "" },
                    Modifier.fillMaxWidth(),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                PrimaryButton("Done", onDone, enabled = instrument != null)
            }
        }
    }
}
