/*
 * Shared Compose building blocks for the app's screens: a progress ring, artwork thumbnails with a
 * music-note fallback, grouped list sections with rows and dividers, several button styles,
 * empty-state and floating-panel containers, a scrolling column, a minutes:seconds formatter and
 * an accessibility modifier. Most colors are read from `theme`, while text styles come from
 * `MaterialTheme.typography`. `section` wraps `SectionBlock` as one lazy-list item. `SectionRow`'s
 * 16 dp side padding and divider indent line up with the 16 dp inset of `SectionBlock`'s header
 * and footer text.
 */
package biz.evvifen.riffalong.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.theme.theme
import coil3.compose.SubcomposeAsyncImage

/** Ring di caricamento / progresso. */
@Composable
fun ProgressRing(
    fraction: Double,
    modifier: Modifier = Modifier,
    lineWidth: Dp = 3.dp,
) {
    // The target is clamped to 0..1 before animating, so 1.4 draws a full ring and -0.2 an empty
    // one. Any change to `fraction` is animated over 400 ms instead of jumping.
    val animated by animateFloatAsState(
        targetValue = fraction.toFloat().coerceIn(0f, 1f),
        animationSpec = tween(400),
        label = "ring",
    )
    Canvas(modifier = modifier) {
        // A stroke is centered on its path, so the arc box is inset by half the stroke and shrunk
        // by a whole stroke to keep the ring inside the canvas. For example, a 40 px canvas with a
        // 3 px line gives a 37 px box at offset 1.5.
        val stroke = lineWidth.toPx()
        val inset = stroke / 2
        val arcSize = Size(size.width - stroke, size.height - stroke)
        // The background track is always a full, faint circle at 25% alpha.
        drawArc(
            color = theme.muted.copy(alpha = 0.25f),
            startAngle = 0f, sweepAngle = 360f, useCenter = false,
            topLeft = Offset(inset, inset), size = arcSize,
            style = Stroke(width = stroke),
        )
        // The progress arc starts at -90°, which is 12 o'clock, and sweeps clockwise. For example,
        // `animated` = 0.25 gives a 90° sweep that ends at 3 o'clock.
        drawArc(
            color = theme.mark,
            startAngle = -90f, sweepAngle = 360f * animated, useCenter = false,
            topLeft = Offset(inset, inset), size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/** Miniatura brano con fallback nota. */
@Composable
fun Artwork(song: Song, modifier: Modifier = Modifier, corner: Dp = 6.dp) {
    // An explicit `artworkURL` wins. Otherwise a thumbnail URL is built from `youtubeID`. If both
    // are null, `url` is null and the note icon is shown.
    val url = song.artworkURL
        ?: song.youtubeID?.let { "https://i.ytimg.com/vi/${it}/mqdefault.jpg" }
    ArtworkImage(url = url, modifier = modifier, corner = corner)
}

/**
 * Takes a bare URL so callers without a `Song` get the same rounded box and note fallback.
 */
@Composable
fun ArtworkImage(url: String?, modifier: Modifier = Modifier, corner: Dp = 6.dp) {
    // Clipping and the raised background come before the content, so both the placeholder icon and
    // the cropped image share the rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(corner))
            .background(theme.raised),
        contentAlignment = Alignment.Center,
    ) {
        if (url == null) {
            Icon(Icons.Default.MusicNote, null, tint = theme.muted)
        } else {
            // Loading and error show the same note icon as the null-URL case, so a missing, slow
            // or failed image all look the same. `Crop` fills the box and trims any overflow.
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                loading = { Icon(Icons.Default.MusicNote, null, tint = theme.muted) },
                error = { Icon(Icons.Default.MusicNote, null, tint = theme.muted) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Sezione di una lista: header etichetta + righe in una card. */
fun LazyListScope.section(
    key: String? = null,
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole section is one lazy item, so its rows are composed together rather than lazily one
    // by one. A null key leaves identity to the item's position.
    item(key = key) { SectionBlock(header = header, footer = footer, content = content) }
}

/**
 * Sezione stile iOS "inset grouped": ETICHETTA maiuscola tenue sopra, le righe
 * in una SUPERFICIE arrotondata (`theme.surface`) staccata dal canvas dalla *tonalità*,
 * footer tenue sotto. Variante senza LazyListScope.
 */
@Composable
fun SectionBlock(
    header: String? = null,
    footer: String? = null,
    modifier: Modifier = Modifier,
    headerContent: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // `headerContent` takes precedence, so a `header` string passed alongside it is ignored. A
        // string header is shown uppercased.
        when {
            headerContent != null -> Box(Modifier.padding(start = 16.dp, bottom = 6.dp)) { headerContent() }
            header != null -> Text(
                header.uppercase(), color = theme.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            )
        }
        // All rows share one rounded surface and are stacked in a full-width Column.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = theme.surface,
        ) { Column(Modifier.fillMaxWidth()) { content() } }
        // The footer is drawn only when it is non-null.
        footer?.let {
            Text(
                it, color = theme.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp),
            )
        }
    }
}

/**
 * Riga dentro una sezione: contenuto in riga (cliccabile se c'è `onClick`)
 * + in CODA un sottile separatore opzionale.
 */
@Composable
fun SectionRow(
    onClick: (() -> Unit)? = null,
    divider: Boolean = true,
    enabled: Boolean = true,
    padding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    content: @Composable RowScope.() -> Unit,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
                .defaultMinSize(minHeight = 48.dp)
                .padding(padding),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        // The divider is on by default, so a section's last row also gets one unless the caller
        // passes false. Its 16 dp indent is fixed and lines up with the content only when the
        // default padding is used.
        if (divider) HorizontalDivider(
            // Indentato quanto il padding laterale della riga.
            modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = theme.raised,
        )
    }
}

/**
 * Bottone primario pieno sul colore d'accento; disabilitato anche durante il
 * caricamento, ma leggibile.
 */
@Composable
fun ProminentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The disabled colors keep the accent hue at reduced alpha, so a disabled or loading button
    // still reads as the primary action.
    val colors = ButtonDefaults.buttonColors(
        containerColor = theme.mark,
        contentColor = theme.onMark,
        disabledContainerColor = theme.mark.copy(alpha = 0.35f),
        disabledContentColor = theme.onMark.copy(alpha = 0.7f),
    )
    // Loading also disables the button, which blocks repeat taps while work is in progress.
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = colors,
    ) {
        // The spinner replaces the label, so a button without a fixed width may change size while
        // loading.
        if (loading) CircularProgressIndicator(
            Modifier.size(20.dp), color = theme.onMark, strokeWidth = 2.dp,
        ) else Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Bottone tonale senza contorno: riempimento neutro, o tinta d'accento se attivo.
 */
@Composable
fun BorderedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    // Stato selezionato: tinta d'accento al 22%.
    active: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // Active means the accent at 22% with accent content. Inactive means ink at 10% with ink
    // content. The disabled colors ignore `active`, so a disabled button looks the same either
    // way.
    val colors = ButtonDefaults.filledTonalButtonColors(
        containerColor = if (active) theme.mark.copy(alpha = 0.22f) else theme.ink.copy(alpha = 0.10f),
        contentColor = if (active) theme.mark else theme.ink,
        disabledContainerColor = theme.ink.copy(alpha = 0.05f),
        disabledContentColor = theme.muted.copy(alpha = 0.6f),
    )
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = colors,
        contentPadding = contentPadding,
        content = content,
    )
}

/** Bottone a testo secondario/link. */
@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = theme.mark,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The Text color overrides the TextButton's own disabled content color, so the muted color
        // is chosen here explicitly when the button is disabled.
        Text(text, color = if (enabled) color else theme.muted)
    }
}

/**
 * Stato vuoto generico: contenuto opzionale sopra, titolo + descrizione al
 * centro, azioni opzionali sotto.
 */
@Composable
fun EmptyState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    top: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        top?.invoke()
        Text(
            title, color = theme.ink, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            description, color = theme.muted, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (actions != null) {
            // `spacedBy` also applies around the Spacer, so the gap between the description and
            // the actions is 10 + 6 + 10 = 26 dp.
            Spacer(Modifier.height(6.dp))
            actions()
        }
    }
}

@Composable
fun NoteCapsule(text: String, modifier: Modifier = Modifier) {
    // The background is drawn before the padding, so the pill covers the padded text.
    // `CircleShape` gives fully rounded ends.
    Text(
        text, modifier = modifier
            .background(theme.raised, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = theme.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Pannello fluttuante arrotondato. */
@Composable
fun FloatingPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The first padding is an 8 dp margin outside the rounded panel. The padding after the
    // background is the 12 dp inner padding.
    Column(
        modifier = modifier
            .padding(8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(theme.raised)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A column that scrolls vertically when its content is taller than the room it has. */
@Composable
fun ScrollColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scroll offset is remembered at this call site, so it survives recomposition but resets
    // when the column leaves the composition.
    Column(modifier = modifier.verticalScroll(rememberScrollState()), content = content)
}

fun formatTime(t: Double): String {
    // `toInt` truncates toward zero and `NaN` becomes 0, while negative times are clamped to 0.
    // For example, 125.9 becomes 125, which is shown as "2:05".
    val s = maxOf(0, t.toInt())
    // Hours are not split out, so 3725 seconds is shown as "62:05".
    return "%d:%02d".format(s / 60, s % 60)
}

/** Etichetta d'accessibilità collegata all'elemento. */
fun Modifier.describe(text: String): Modifier = semantics {
    // `mergeDescendants` is left at its default, so the description is set on this node only and
    // is not merged with its children.
    contentDescription = text
}

/**
 * Uses OutlinedButton's default Material colors and shape rather than the `theme` colors used by
 * the buttons above.
 */
@Composable fun OutlineChip(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text) }
}
