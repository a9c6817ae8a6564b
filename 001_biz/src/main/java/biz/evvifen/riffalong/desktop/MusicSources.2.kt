package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.theme.theme

/** A labelled single-line text input with a placeholder; Enter triggers [onSubmit]. */
@Composable
fun FormField(
    label: String,
    value: String,
    placeholder: String = label,
    password: Boolean = false,
    focus: FocusRequester? = null,
    onSubmit: () -> Unit = {},
    onChange: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The fixed label width keeps the inputs of stacked fields lined up.
        Text(label, modifier = Modifier.width(72.dp), style = Type.body)
        Box(
            modifier = Modifier.weight(1f).height(30.dp)
                .background(theme.ground, RoundedCornerShape(7.dp))
                .border(1.dp, Ui.hairline, RoundedCornerShape(7.dp))
                .padding(horizontal = 9.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The Box stacks its children, so the placeholder is drawn under the transparent text
            // field and shows only while the value is empty.
            if (value.isEmpty()) {
                Text(placeholder, maxLines = 1, style = Type.body.copy(color = theme.muted))
            }
            // Two fields with the same label end up with the same "field.<label>" tag.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth().probe("field.$label")
                    .let { if (focus != null) it.focusRequester(focus) else it }
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown &&
                            (event.key == Key.Enter || event.key == Key.NumPadEnter)
                        ) {
                            // Only KeyDown counts, so one press of Enter calls onSubmit once
                            // rather than also on release. Returning true consumes the event in
                            // the preview pass, before the text field receives it.
                            onSubmit()
                            true
                        } else false
                    },
                textStyle = Type.body,
                singleLine = true,
                visualTransformation = if (password) {
                    // This masks only what is drawn. onChange still receives the plain text.
                    PasswordVisualTransformation()
                } else VisualTransformation.None,
                cursorBrush = SolidColor(theme.mark)
            )
        }
    }
}
