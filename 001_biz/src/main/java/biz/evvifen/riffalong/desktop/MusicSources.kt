package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.theme.theme

/**
 * Packed as 0xAARRGGBB, so the leading FF alpha byte makes this colour fully opaque.
 */
private val GREEN = Color(0xFF34C759)

// Small circular progress indicator drawn in the theme's mark colour.
@Composable fun Spinner() =
    CircularProgressIndicator(Modifier.size(16.dp), color = theme.mark, strokeWidth = 2.dp)
