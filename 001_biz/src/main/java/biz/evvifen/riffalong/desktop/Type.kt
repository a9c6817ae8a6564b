package biz.evvifen.riffalong.desktop

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.theme.theme

/**
 * The type system, as named roles — a `small` aside, body copy, a control label (Medium), a pill readout (SemiBold + tabular), a form
 * heading, a sheet's headline, a panel title, a plain number and the clock (both tabular).
 */
internal object Type {

    /** A small aside — a caption, a status note, a quiet identifier, a quiet action's label. */
    val small get() = TextStyle(color = theme.muted, fontSize = 12.sp, fontFamily = uiFont, lineHeight = 15.sp)

    /** Body copy — a row label, a tool name, running prose. */
    val body get() = TextStyle(color = theme.ink, fontSize = 13.sp, fontFamily = uiFont, lineHeight = 18.sp)

    /** A control's label — a tab, a button, a field's value (a notch above body). */
    val label get() = body.copy(fontWeight = FontWeight.Medium)

    /** A pill's readout — a value tucked inside a control (a ratio, a drift). SemiBold, tabular figures. */
    val pill get() = body.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")

    /** A form heading — a guided modal's step title, a settings section. */
    val heading get() = TextStyle(
        color = theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = uiFont, lineHeight = 20.sp,
    )

    /** A sheet's headline — the one big title over a whole sheet (the shortcut list). */
    val hero get() = TextStyle(
        color = theme.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = uiFont, lineHeight = 28.sp,
    )

    /** A panel title — a panel's heading, a title-bar wordmark. */
    val title get() = TextStyle(
        color = theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = uiFont, lineHeight = 20.sp,
    )

    /** An incidental plain number (regular weight) — a BPM figure. */
    val number get() = body.copy(fontFeatureSettings = "tnum")

    /**
     * An incidental tabular number — a measure range, a time-signature down-beat, a capo, an octave, an active-string count, a moving
     * position readout. [small] colour and size with tabular figures, so values align without the real-clock weight of a playhead.
     */
    val time get() = small.copy(fontFeatureSettings = "tnum")

    /** The real-time readout — the running clock. SemiBold weight, tabular figures. */
    val clock get() = TextStyle(
        color = theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = uiFont,
        fontFeatureSettings = "tnum", lineHeight = 20.sp,
    )
}
