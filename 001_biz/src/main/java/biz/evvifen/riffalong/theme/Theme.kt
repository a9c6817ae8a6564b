/*
 * Turns the palette from RiffTheme.current into a Material 3 colour scheme and wraps content in
 * MaterialTheme, so Material components draw in the palette's colours. The palette's isDark flag
 * picks the dark or light builder. The dark branch maps far more roles than the light one.
 */
package biz.evvifen.riffalong.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The active palette, read from [RiffTheme.current].
 */
val theme get() = RiffTheme.current

/**
 * Bridge our named tokens into Material 3 so framework components inherit the house colours.
 */
@Composable
fun RiffalongTheme(content: @Composable () -> Unit) {
    val t = RiffTheme.current
    // The same palette object feeds either branch, so only isDark decides which set of roles is
    // overridden.
    val scheme = if (t.isDark) {
        // Several roles share a token: background and surface are both ground, and the container
        // tiers climb ground, surface, raised; inverse roles swap ink and ground.
        darkColorScheme(
            primary = t.mark,
            onPrimary = t.onMark,
            primaryContainer = t.raised,
            onPrimaryContainer = t.ink,
            secondary = t.accent,
            onSecondary = t.onMark,
            secondaryContainer = t.raised,
            onSecondaryContainer = t.ink,
            tertiary = t.accent,
            background = t.ground,
            onBackground = t.ink,
            surface = t.ground,
            onSurface = t.ink,
            surfaceVariant = t.surface,
            onSurfaceVariant = t.muted,
            inverseSurface = t.ink,
            inverseOnSurface = t.ground,
            error = t.tricky,
            onError = t.ink,
            outline = t.muted,
            outlineVariant = t.raised,
            scrim = Color.Black,
            surfaceContainerLowest = t.ground,
            surfaceContainerLow = t.surface,
            surfaceContainer = t.surface,
            surfaceContainerHigh = t.raised,
            surfaceContainerHighest = t.raised,
        )
    } else {
        // Only 13 roles are set here; the rest, such as tertiary, onError and the container roles,
        // keep lightColorScheme defaults and ignore the palette.
        lightColorScheme(
            primary = t.mark,
            onPrimary = t.onMark,
            secondary = t.accent,
            background = t.ground,
            onBackground = t.ink,
            surface = t.ground,
            onSurface = t.ink,
            surfaceVariant = t.surface,
            onSurfaceVariant = t.muted,
            error = t.tricky,
            outline = t.muted,
            surfaceContainer = t.surface,
            surfaceContainerHigh = t.raised,
        )
    }
    // Only colours are overridden, so typography and shapes stay at Material defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
