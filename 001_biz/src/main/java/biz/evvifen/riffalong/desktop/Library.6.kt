package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.theme.theme

/** The chrome search field. Sits quietly until you look at it; the text field never wraps or
 *  grows, so a small window stays on one row. */
@Composable
private fun SearchField(state: DesktopState, modifier: Modifier = Modifier) {
    val requester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }

    // The global find request: focus this field the moment it is asked for.
    LaunchedEffect(state.focusSearch) {
        // The request is a counter, so each new value re-runs this effect and refocuses the field
        // even if it was asked before. Zero means never asked, which keeps the field from grabbing
        // focus when it first appears.
        if (state.focusSearch > 0) requester.requestFocus()
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(theme.ground, capsule)
            .border(1.dp, if (focused) theme.mark else Ui.hairline, capsule)
            .padding(start = 12.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.search, null, Modifier.size(15.dp), tint = theme.muted)
        // The weight gives the field whatever width the icon and clear button leave, so the clear
        // button appearing narrows the field instead of widening the row.
        Box(Modifier.padding(start = 7.dp).weight(1f)) {
            // The hint sits behind the text field in the same box and disappears with the first
            // typed character.
            if (state.query.isEmpty()) {
                Text("Songs, artists, albums", maxLines = 1, style = Type.body.copy(color = theme.muted))
            }
            BasicTextField(
                value = state.query,
                onValueChange = { state.query = it },
                singleLine = true,
                // Left to scroll sideways, as any field does, so a long query never wraps or
                // grows and a small window stays on one row.
                modifier = Modifier.fillMaxWidth()
                    .focusRequester(requester)
                    .onFocusChanged { focused = it.isFocused },
                textStyle = Type.body,
                cursorBrush = SolidColor(theme.mark),
            )
        }
        // Clearing empties the query, which also brings the hint back.
        if (state.query.isNotEmpty()) {
            ToolButton(Icons.close, "Clear", { state.query = "" }, size = 20.dp, iconSize = 12.dp, tint = theme.muted)
        }
    }
}
