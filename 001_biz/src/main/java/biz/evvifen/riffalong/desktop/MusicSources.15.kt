package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.SourceAccount
import biz.evvifen.riffalong.sources.SourceStore
import biz.evvifen.riffalong.ui.SectionRow

// Confirm-removal content of the edit page: a section row until removal is requested,
// then a confirmation row with cancel and remove actions.
@Composable
private fun ColumnScope.RemoveConfirmContent(
    confirmingRemove: MutableState<Boolean>,
    store: SourceStore,
    current: SourceAccount,
    model: AddSongModel,
) {
    // The caller owns this flag. The first tap only sets it to true and removes nothing.
    if (!confirmingRemove.value) {
        SectionRow(
            onClick = { confirmingRemove.value = true },
            chevron = false,
        ) {
            Text("Remove server", color = MusicSourcesTokens.signaling)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f gives the question text only the width left over, so both pills keep their
            // natural size.
            Column(modifier = Modifier.weight(1f)) {
                Text("Remove ${current.name}?", style = Type.label)
                Text("Songs you added from it stay in Riffalong.", style = Type.small)
            }
            // Cancel only clears the flag and brings back the section row. The store is not
            // touched.
            WordPill(label = "Cancel", onClick = { confirmingRemove.value = false })
            // Removal happens only on this second tap. The entry leaves the store before
            // model.back() leaves the edit page for current.
            Pill(
                "Remove server",
                onClick = {
                    store.remove(current)
                    model.back()
                },
                modifier = Modifier.probe("confirmRemove"),
                horizontalPadding = 12.dp,
            ) {
                Text("Remove server", color = MusicSourcesTokens.signaling)
            }
        }
    }
}
