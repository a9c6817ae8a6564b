package biz.evvifen.riffalong.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Glyphs the shell draws itself on a 24x24 viewport: stroked outlines via [line],
 * filled shapes via [solid].
 */

private fun icon(name: String, build: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(build).build()

/**
 * Stroke only with no fill, so closed paths drawn here stay hollow.
 */
private fun ImageVector.Builder.line(path: String) =
    addPath(
        addPathNodes(path),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )

/**
 * Fill only with no stroke, so a shape drawn here is slightly smaller than the same path drawn
 * with line.
 */
private fun ImageVector.Builder.solid(path: String) =
    addPath(addPathNodes(path), fill = SolidColor(Color.Black))

// Full circle as path data: two half arcs from the top point.
private fun circle(x: Number, y: Number, r: Number): String = run {
    // Two half arcs are needed because one arc ending at its own start point draws nothing. For
    // example, circle(12, 12, 4) gives "M12.0 8.0a4.0 4.0 0 1 0 0 8.0a4.0 4.0 0 1 0 0 -8.0z".
    val cx = x.toFloat(); val cy = y.toFloat(); val rr = r.toFloat()
    "M" + cx + " " + (cy - rr) + "a" + rr + " " + rr + " 0 1 0 0 " + (2 * rr) + "a" + rr + " " + rr +
        " 0 1 0 0 " + (-2 * rr) + "z"
}

// Rounded rectangle.
private const val RECTANGLE: String = "M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v10a2.5 2.5 0 0 1-2.5 2.5H5A2.5 2.5 0 0 1 2.5 17V7A2.5 2.5 0 0 1 5 4.5z"

// Speaker body.
private const val SPEAKER: String = "M3.5 9.2h2.9l4.3-3.6c.5-.4 1.3-.1 1.3.6v11.6c0 .7-.8 1-1.3.6l-4.3-3.6H3.5c-.6 0-1-.4-1-1v-3.6c0-.6.4-1 1-1z"
