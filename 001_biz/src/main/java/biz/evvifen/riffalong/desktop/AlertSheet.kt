package biz.evvifen.riffalong.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import biz.evvifen.riffalong.theme.theme

/** A message with an OK: something that went wrong, said plainly. */
@Composable
fun AlertSheet(message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        text = { Text(message) },
        containerColor = theme.raised,
    )
}
