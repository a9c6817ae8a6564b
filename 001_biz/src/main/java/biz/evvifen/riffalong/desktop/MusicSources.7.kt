package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.sources.PlexSignIn
import biz.evvifen.riffalong.sources.SourceKind
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow

@Composable
fun ColumnScope.SourcesPage(model: AddSongModel) {
  val store = model.store
  val accounts by store.accounts.collectAsState()
  ScrollColumn {
    // With no accounts the Connected block is left out entirely, so only the add list shows.
    if (accounts.isNotEmpty()) {
      SectionBlock("Connected") {
        // Tapping a connected account opens the same Connect page as adding that kind. The last
        // row draws no divider below it.
        accounts.forEachIndexed { index, account ->
          SectionRow({ model.push(AddPage.Connect(account.kind)) }, index < accounts.lastIndex) {
            Text(account.kind.displayName, style = Type.label)
          }
        }
      }
    }
    SectionBlock(
      "Add a music server",
      "Riffalong searches your own servers and downloads the original file of the song you pick.",
    ) {
      // Every kind is listed in enum order, including kinds that already appear under Connected.
      SourceKind.entries.forEachIndexed { index, kind ->
        // The last row draws no divider below it.
        SectionRow({ model.push(AddPage.Connect(kind)) }, index < SourceKind.entries.lastIndex) {
          Column(Modifier.weight(1f).probe("kind." + kind.rawValue)) {
            Text(kind.displayName, style = Type.label)
            // Kinds with no alsoCovers value show a single line.
            kind.alsoCovers?.let {
              Text("Also " + it, style = Type.small)
            }
          }
          // The null description marks the chevron as decorative, so screen readers skip it.
          Icon(Icons.ChevronRight, null, Modifier.size(16.dp), tint = theme.muted)
        }
      }
    }
  }
}

@Composable
fun ColumnScope.ConnectPage(model: AddSongModel, page: AddPage.Connect) {
  var address by remember { mutableStateOf("") }
  var username by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var working by remember { mutableStateOf(false) }
  var connectingTo by remember { mutableStateOf<String?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  var plexServers by remember { mutableStateOf<List<PlexSignIn.Server>>(emptyList()) }
  var waitingForPlex by remember { mutableStateOf(false) }
}
