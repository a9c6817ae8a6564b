/*
 * Shows a separate window that embeds a Chromium browser, opened at the given URL, so the user can
 * find a tab and download it for the current song. The composable keeps one browser for each URL
 * and registers a TabBrowserSession for it in TabBrowsers.sessions, keyed by that browser.
 * Callbacks then reach this window's Compose state. A loaded page refreshes the address and the
 * back and forward flags, and a found or missing tab switches the hint. A downloaded file is
 * attached with attachTab, deleted and followed by close, which sets state.tabBrowser to null.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import java.awt.BorderLayout
import java.io.File
import javax.swing.JPanel
import org.cef.browser.CefBrowser

@Composable
fun TabBrowserWindow(state: DesktopState, c: SongController, url: String) {
  var message by remember { mutableStateOf("Find a tab, then click Download on its page.") }
  // Starts at the given URL and follows each loaded page; onFile reads it when the download
  // arrives and passes it to attachTab, so the tab is credited to the last page that finished
  // loading.
  var page by remember { mutableStateOf(url) }
  var canGoBack by remember { mutableStateOf(false) }
  var canGoForward by remember { mutableStateOf(false) }
  // Keyed on state so one lambda serves the window's close request, the Done button and onFile.
  val close = remember(state) { { state.tabBrowser = null } }
  // A new url creates a new browser, and because the effect below is keyed on browser, the old
  // session is removed and the old browser closed.
  val browser = remember(url) { Chromium.client.createBrowser(url, false, false) }
  DisposableEffect(browser) {
    TabBrowsers.sessions[browser] = TabBrowserSession(
      onFile = { file ->
        c.attachTab(file, "browser_download", page)
        file.delete()
        close()
      },
      onLoaded = {
        page = browser.url ?: page
        canGoBack = browser.canGoBack()
        canGoForward = browser.canGoForward()
      },
      onFound = { found ->
        message = if (found) "Click Download to add this tab to ${c.song.title}."
          else "Find a tab, then click Download on its page."
      },
      onProblem = { message = it },
    )
    onDispose {
      // Dropping the map entry first leaves no session for a browser that is being closed.
      TabBrowsers.sessions.remove(browser)
      browser.close(true)
    }
  }

  Window(
    onCloseRequest = close,
    title = "Find a tab for ${c.song.title}",
    state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1100.dp, 800.dp)),
  ) {
    DesktopTheme {
      Column(Modifier.fillMaxSize().background(theme.ground)) {
        Row(
          Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          ToolButton(Icons.chevronLeft, "Back", { browser.goBack() }, enabled = canGoBack)
          ToolButton(Icons.chevronRight, "Forward", { browser.goForward() }, enabled = canGoForward)
          Text(message, Modifier.weight(1f).padding(start = 8.dp), style = Type.body,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
          PrimaryButton("Done", close)
        }
        Hairline()
        Box(Modifier.weight(1f).fillMaxWidth()) {
          SwingPanel(
            factory = { JPanel(BorderLayout()).also { it.add(browser.uiComponent, BorderLayout.CENTER) } },
            background = theme.ground,
            modifier = Modifier.fillMaxSize(),
          )
        }
      }
    }
  }
}
