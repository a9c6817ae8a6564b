/*
 * Shared desktop styling: a pill corner shape, a UI font family chosen from the installed system
 * fonts, and a theme wrapper that provides the body text style to its content.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import biz.evvifen.riffalong.theme.RiffalongTheme
import java.awt.GraphicsEnvironment

/**
 * The 50 is a percent of the shorter side, so the ends round fully.
 */
val capsule = RoundedCornerShape(50)

/** The first installed platform UI typeface, chosen at runtime, or the default family. */
@OptIn(ExperimentalTextApi::class)
val uiFont: FontFamily by lazy {
    // Runs once, on first access to uiFont.
    val installed = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .availableFontFamilyNames.toSet()
    // The first match in list order wins, so Segoe UI Variable Text is chosen over Segoe UI when
    // both are installed.
    val family = listOf("Segoe UI Variable Text", "Segoe UI", "SF Pro Text", "Helvetica Neue")
        .firstOrNull { it in installed }
    if (family == null) FontFamily.Default
    else FontFamily(
        SystemFont(family, FontWeight.Normal),
        SystemFont(family, FontWeight.Medium),
        SystemFont(family, FontWeight.SemiBold),
    )
}

/**
 * Text inside content with no explicit style uses Type.body.
 */
@Composable
fun DesktopTheme(content: @Composable () -> Unit) =
    RiffalongTheme { CompositionLocalProvider(LocalTextStyle provides Type.body) { content() } }
