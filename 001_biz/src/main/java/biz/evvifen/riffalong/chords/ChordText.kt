/*
 * Builds chord names as styled Compose text and measures them. The text function asks the label
 * for its root, raised suffix and optional bass in the given key, then gives each piece its own
 * span, with the suffix shrunk and lifted. The width function measures that same text, always at
 * SemiBold, so its widths match only text drawn with the default weight.
 */
package biz.evvifen.riffalong.chords

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import biz.evvifen.riffalong.core.ChordLabel
import biz.evvifen.riffalong.core.Key

object ChordText {
    /** Raised-suffix scale relative to the root's size. */
    const val RAISED_SCALE = 0.62f

    /**
     * The chord name for [label] rendered in [key]. Root and bass at [size],
     * the suffix raised at [size]*[RAISED_SCALE].
     */
    fun text(
        label: ChordLabel,
        key: Key,
        simple: Boolean,
        size: TextUnit,
        color: Color,
        weight: FontWeight = FontWeight.SemiBold,
    ): AnnotatedString = AnnotatedString.Builder().run {
        // The simple flag goes straight to nameParts, so any change it makes to the name happens
        // there.
        val p = label.nameParts(key, simple)
        pushStyle(
            SpanStyle(
                color = color,
                fontSize = size,
                fontWeight = weight,
            ),
        )
        append(p.root)
        pop()
        // An empty suffix is skipped, so no zero-length span is added and a plain root keeps only
        // its root span.
        if (p.raised.isNotEmpty()) {
            pushStyle(
                SpanStyle(
                    color = color,
                    fontSize = size * RAISED_SCALE,
                    fontWeight = weight,
                    // Superscript shift.
                    baselineShift = BaselineShift(0.5806452f),
                ),
            )
            append(p.raised)
            pop()
        }
        p.bass?.let {
            // The bass note stays at root size.
            pushStyle(
                SpanStyle(
                    color = color,
                    fontSize = size,
                    fontWeight = weight,
                ),
            )
            // The slash is added here, so the bass part holds only the note name.
            append("/$it")
            pop()
        }
        // Each style push is popped before the next, so no size or shift carries into a later
        // span.
        toAnnotatedString()
    }

    /** The rendered width in pixels of [text]. */
    fun width(
        measurer: TextMeasurer,
        label: ChordLabel,
        key: Key,
        simple: Boolean,
        size: TextUnit,
    ): Int = measurer.measure(
        text(label, key, simple, size, Color.Unspecified, FontWeight.SemiBold),
    ).size.width

    /**
     * This size is not applied automatically. Callers must pass it to text or width themselves.
     */
    val defaultSize: TextUnit = 17.sp
}
