/*
 * Builds the desktop icons as Compose vectors from SVG-style path strings, each on a 24-unit
 * square viewport shown at 24dp, so one path unit is one dp. `icon` creates the builder and runs a
 * block in which `line` adds stroked outlines and `solid` adds filled shapes, both painted black.
 * `circle` turns a centre and radius into path data, so round parts can be mixed with hand-written
 * paths. The `Icons` object exposes each glyph as a lazy property, so a vector is built the first
 * time it is read and that instance is reused afterwards. `of` picks the glyph for an instrument.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.practice.Instrument

/**
 * Glyphs the shell draws itself on a 24x24 viewport: stroked outlines via [line],
 * filled shapes via [solid].
 */

private fun icon(name: String, build: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(build).build()

/**
 * Adds a stroke only, with no fill, so closed paths stay hollow. The 1.8-unit width is centred on
 * the path and reaches 0.9 units to each side. Round caps and joins soften corners and line ends;
 * they also turn a zero-length segment into a dot.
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
 * Adds a fill only, with no stroke, so the painted edge sits exactly on the path. The same path
 * drawn with `line` would be about 0.9 units wider on every side.
 */
private fun ImageVector.Builder.solid(path: String) =
    addPath(addPathNodes(path), fill = SolidColor(Color.Black))

// Full circle as path data: two half arcs from the top point.
private fun circle(x: Number, y: Number, r: Number): String = run {
    // A single SVG arc whose start and end points are the same draws nothing, so the circle is
    // made of two relative half arcs with the large-arc flag set. The first goes from the top
    // point down 2r, and the second comes back up 2r. For example, circle(12, 12, 9.5) gives
    // "M12.0 2.5a9.5 9.5 0 1 0 0 19.0a9.5 9.5 0 1 0 0 -19.0z". Taking Number lets callers pass Int
    // or Double.
    val cx = x.toFloat(); val cy = y.toFloat(); val rr = r.toFloat()
    "M" + cx + " " + (cy - rr) + "a" + rr + " " + rr + " 0 1 0 0 " + (2 * rr) + "a" + rr + " " + rr +
        " 0 1 0 0 " + (-2 * rr) + "z"
}

// Rounded rectangle.
private const val RECTANGLE: String = "M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v10a2.5 2.5 0 0 1-2.5 2.5H5A2.5 2.5 0 0 1 2.5 17V7A2.5 2.5 0 0 1 5 4.5z"

// Speaker body.
private const val SPEAKER: String = "M3.5 9.2h2.9l4.3-3.6c.5-.4 1.3-.1 1.3.6v11.6c0 .7-.8 1-1.3.6l-4.3-3.6H3.5c-.6 0-1-.4-1-1v-3.6c0-.6.4-1 1-1z"

/**
 * Vector icons for the desktop UI, named after their SF Symbols counterparts and built as programmatic
 * [ImageVector]s.
 */
object Icons {
    // ── Glyphs ──────────────────────────────────────────────────────────────
    val add by lazy { icon("plus") { line("M12 5v14M5 12h14") } }
    /**
     * Each `by lazy` property is built only on its first read, using Kotlin's default synchronized
     * lazy, and later reads return the same ImageVector.
     */
    val remove by lazy { icon("minus") { line("M5 12h14") } }
    val check by lazy { icon("checkmark") { line("M5 12.5l4.5 4.5L19 7") } }
    val close by lazy { icon("xmark") { line("M6 6l12 12M18 6L6 18") } }
    val chevron by lazy { icon("chevron.down") { line("M6 9l6 6 6-6") } }
    val chevronUp by lazy { icon("chevron.up") { line("M6 15l6-6 6 6") } }
    val chevronLeft by lazy { icon("chevron.left") { line("M15 6l-6 6 6 6") } }
    val chevronRight by lazy { icon("chevron.right") { line("M9 6l6 6-6 6") } }
    val pin by lazy { icon("pin") { line("M9 3.5h6M10 3.5v6.2L6.8 13.6c-.3.4 0 1 .5 1h9.4c.5 0 .8-.6.5-1L14 9.7V3.5M12 14.6V20.5") } }
    /**
     * This is the pin path repeated unchanged, plus one diagonal from 3.5,3.5 to 20.5,20.5 drawn
     * across it.
     */
    val pinSlash by lazy { icon("pin.slash") { line("M9 3.5h6M10 3.5v6.2L6.8 13.6c-.3.4 0 1 .5 1h9.4c.5 0 .8-.6.5-1L14 9.7V3.5M12 14.6V20.5M3.5 3.5l17 17") } }
    val person by lazy {
        icon("person.crop.circle") {
            // The outer ring has radius 9.5, so with the 0.9 half-stroke it reaches 1.6 to 22.4
            // and stays inside the 24-unit viewport. The head and the shoulder curve are drawn
            // within that ring.
            line(circle(12, 12, 9.5))
            line(circle(12, 9.8, 3.3))
            line("M5.9 18.9c1.1-2.7 3.4-4.3 6.1-4.3s5 1.6 6.1 4.3")
        }
    }
    val search by lazy {
        icon("magnifyingglass") {
            line(circle(10.5, 10.5, 7))
            // The lens edge lies about 10.5 + 7/√2 ≈ 15.45 along the diagonal, so the handle
            // starts just outside the rim.
            line("M15.6 15.6L21 21")
        }
    }
    val sort by lazy { icon("arrow.up.arrow.down") { line("M8 20V4M4 8l4-4 4 4M16 4v16M12 16l4 4 4-4") } }
    val play by lazy { icon("play.fill") { solid("M8 5.6v12.8c0 .8.9 1.3 1.6.8l9.6-6.4c.6-.4.6-1.2 0-1.6L9.6 4.8C8.9 4.3 8 4.8 8 5.6z") } }
    val pause by lazy {
        icon("pause.fill") {
            // The two bars span x 6.9 to 10.5 and 13.5 to 17.1, each 1.5 units from the centre
            // line at 12, so the pair is symmetric.
            solid("M7.6 5h2.2c.4 0 .7.3.7.7v12.6c0 .4-.3.7-.7.7H7.6c-.4 0-.7-.3-.7-.7V5.7c0-.4.3-.7.7-.7z")
            solid("M14.2 5h2.2c.4 0 .7.3.7.7v12.6c0 .4-.3.7-.7.7h-2.2c-.4 0-.7-.3-.7-.7V5.7c0-.4.3-.7.7-.7z")
        }
    }
    val speaker by lazy {
        icon("speaker.wave.2.fill") {
            // The filled speaker body is followed by two stroked arcs of radius 4.2 and 8.2 for
            // the sound waves. `speakerOff` below draws the same body outline with `line`, so it
            // appears hollow.
            solid("M3.5 9.2h2.9l4.3-3.6c.5-.4 1.3-.1 1.3.6v11.6c0 .7-.8 1-1.3.6l-4.3-3.6H3.5c-.6 0-1-.4-1-1v-3.6c0-.6.4-1 1-1z")
            line("M15.2 9a4.2 4.2 0 0 1 0 6")
            line("M18 6.3a8.2 8.2 0 0 1 0 11.4")
        }
    }
    val speakerOff by lazy {
        icon("speaker.slash") {
            line("M3.5 9.2h2.9l4.3-3.6c.5-.4 1.3-.1 1.3.6v11.6c0 .7-.8 1-1.3.6l-4.3-3.6H3.5c-.6 0-1-.4-1-1v-3.6c0-.6.4-1 1-1z")
            line("M3 3l18 18")
        }
    }
    // ── Tool / feature glyphs ──────────────────────────────────────────────
    val speed by lazy {                 // speedometer
        icon("gauge.with.dots.needle.33percent") {
            line(circle(12, 12, 9.5))
            line("M12 13L8 9")
            // The pivot dot sits where the needle ends, at 12,13, and the four small dots mark the
            // dial.
            solid(circle(12, 13, 1.5))
            solid(circle(12, 6.3, 1))
            solid(circle(16.4, 8.6, 1))
            solid(circle(17.8, 13.6, 1))
            solid(circle(6.2, 13.6, 1))
        }
    }
    val trainer by lazy { icon("chart.line.uptrend.xyaxis") { line("M4 4v16h16"); line("M7.5 15.5l3.8-4 3 2.6 5-6") } }
    /**
     * The group turns both of its paths 45° about the viewport centre 12,12, so the fork can be
     * written upright and still be shown tilted.
     */
    val pitch by lazy { icon("tuningfork") { group(rotate = 45f, pivotX = 12f, pivotY = 12f) { line("M12 22.5V14"); line("M7.5 2v7a4.5 4.5 0 0 0 9 0V2") } } } // tuning fork (tilted)
    val loop by lazy { icon("repeat") { line("M17 2.5L20.5 6 17 9.5"); line("M3.5 11V9.5A3.5 3.5 0 0 1 7 6h13.5"); line("M7 21.5L3.5 18 7 14.5"); line("M20.5 13v1.5A3.5 3.5 0 0 1 17 18H3.5") } }
    val metronome by lazy { icon("metronome") { line("M9.2 3.5h5.6a1 1 0 0 1 1 .8L19 19.3a1 1 0 0 1-1 1.2H6a1 1 0 0 1-1-1.2L8.2 4.3a1 1 0 0 1 1-.8z"); line("M6.6 16h10.8"); line("M12 16l5-9.5") } }
    val mix by lazy {                   // faders
        icon("slider.vertical.3") {
            line("M6 3v6.1M6 14V21"); line(circle(6, 11.6, 2.4))
            line("M12 3v10.1M12 18V21"); line(circle(12, 15.6, 2.4))
            // Each fader is a vertical line split around a knob circle of radius 2.4. For example,
            // the first line stops at 6.1 and restarts at 14, leaving room for the knob at y 11.6
            // (9.2 to 14.0).
            line("M18 3v2.1M18 10V21"); line(circle(18, 7.6, 2.4))
        }
    }
    val sections by lazy {              // a bulleted list in a frame
        icon("list.bullet.rectangle") {
            line("M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v10a2.5 2.5 0 0 1-2.5 2.5H5A2.5 2.5 0 0 1 2.5 17V7A2.5 2.5 0 0 1 5 4.5z")
            line("M10 9h7.5M10 12h7.5M10 15h7.5")
            solid(circle(6.8, 9, 1.1)); solid(circle(6.8, 12, 1.1)); solid(circle(6.8, 15, 1.1))
        }
    }
    val practice by lazy { icon("target") { line(circle(12, 12, 9.5)); line(circle(12, 12, 5.3)); solid(circle(12, 12, 1.7)) } }
    val more by lazy { icon("ellipsis.circle") { line(circle(12, 12, 9.5)); solid(circle(7.5, 12, 1.3)); solid(circle(12, 12, 1.3)); solid(circle(16.5, 12, 1.3)) } }
    val pencil by lazy { icon("pencil") { line("M4 20l1-4.2L16.4 4.4a2 2 0 0 1 2.8 0l.4.4a2 2 0 0 1 0 2.8L8.2 19 4 20z"); line("M14.5 6.3l3.2 3.2") } }
    val undo by lazy { icon("arrow.uturn.backward") { line("M8.5 4.5L4 9l4.5 4.5"); line("M4 9h10.5a5.5 5.5 0 0 1 0 11H9") } }
    val redo by lazy { icon("arrow.uturn.forward") { line("M15.5 4.5L20 9l-4.5 4.5"); line("M20 9H9.5a5.5 5.5 0 0 0 0 11H15") } }
    val delete by lazy { icon("trash") { line("M4 6.5h16"); line("M9.5 6.5v-2a1 1 0 0 1 1-1h3a1 1 0 0 1 1 1v2"); line("M6 6.5l1 13a1.5 1.5 0 0 0 1.5 1.4h7a1.5 1.5 0 0 0 1.5-1.4l1-13"); line("M10 10.5V17M14 10.5V17") } }
    val fullScreen by lazy { icon("arrow.up.left.and.arrow.down.right") { line("M10 10L3.5 3.5M3.5 9V3.5H9"); line("M14 14l6.5 6.5M20.5 15v5.5H15") } }
    val fullScreenExit by lazy { icon("arrow.down.right.and.arrow.up.left") { line("M3.5 3.5L10 10M10 4.5V10H4.5"); line("M20.5 20.5L14 14M14 19.5V14h5.5") } }
    /**
     * The five bars are 4.25 units apart and centred on y 12, so their heights are mirrored around
     * the middle bar.
     */
    val waveform by lazy { icon("waveform") { line("M3.5 10.5v3M7.75 7v10M12 3.5v17M16.25 7.5v9M20.5 10.5v3") } }
    val sidebar by lazy {
        icon("sidebar.left") {
            line("M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v10a2.5 2.5 0 0 1-2.5 2.5H5A2.5 2.5 0 0 1 2.5 17V7A2.5 2.5 0 0 1 5 4.5z")
            line("M9.5 4.5v15")
            line("M5.2 8.2h1.6M5.2 11.2h1.6M5.2 14.2h1.6")
        }
    }
    val ear by lazy { icon("ear") { line("M6.5 9.5a6 6 0 0 1 12 0c0 2.6-1.5 3.4-2.6 4.6-1 1.1-1 2-1.4 3.2A3.2 3.2 0 0 1 8 16"); line("M10 10a2.5 2.5 0 0 1 5 0c0 1-.8 1.5-1.5 2") } }
    val flag by lazy { icon("flag") { line("M6 21V4"); line("M6 4.5c4-2 7 2 11.5 0v9c-4.5 2-7.5-2-11.5 0") } }
    val question by lazy { icon("questionmark.circle") { line(circle(12, 12, 9.5)); line("M9.5 9.2a2.6 2.6 0 1 1 3.9 2.3c-.9.5-1.4 1-1.4 2.1"); solid(circle(12, 17, 1.1)) } }
    val keyboard by lazy {
        icon("keyboard") {
            line("M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v10a2.5 2.5 0 0 1-2.5 2.5H5A2.5 2.5 0 0 1 2.5 17V7A2.5 2.5 0 0 1 5 4.5z")
            line("M7.5 15.5h9")
            // The loop places four columns at the listed x values, each with a dot at y 9 and one
            // at y 12, for eight key dots in total.
            for (x in listOf(6.8, 10.3, 13.7, 17.2)) { solid(circle(x, 9, 1)); solid(circle(x, 12, 1)) }
        }
    }
    val tabFile by lazy { icon("music.note.list") { line("M3.5 6h9M3.5 11h9M3.5 16h5"); line(circle(16.5, 17, 2.5)); line("M19 17V5l2.5.8") } }
    val tapSync by lazy { icon("arrow.left.and.right") { line("M3.5 12h17M7.5 8l-4 4 4 4M16.5 8l4 4-4 4") } }
    // Instruments
    val guitar by lazy {         // electric guitar: headstock + neck + body + volume knob
        icon("guitars") {
            // headstock and neck
            line("M20.4,2.4l1.2,1.2 -1.8,1.8 -1.2,-1.2z")
            line("M19.5,4.5L12.2,11.8")
            // guitar body (single closed curved path)
            line("M11,10.2c-1.6,-1.3 -3.9,-1.2 -5.2,0.3 -0.9,0.9 -1,2 -0.7,3 -1.6,0.1 -2.8,1.2 -3,2.8 -0.3,2.3 1.5,4.8 3.8,5.5 2.3,0.7 4.6,0.1 5.4,-1.6 0.5,-1 0.3,-2.1 -0.3,-2.9 1.1,0.2 2.1,-0.1 2.7,-1 1.1,-1.4 0.8,-3.5 -0.6,-4.8z")
            // volume knob
            line("M6.4,15.8a1.3,1.3 0,1 0,2.6 0a1.3,1.3 0,1 0,-2.6 0z")
        }
    }
    val bass by lazy {           // bass guitar
        icon("instrument.bass") {
            // neck
            line("M20.6,2.2l1.2,1.2-1.6,1.6-1.2,-1.2z")
            line("M19,4.8L11.6,12.2")
            // body
            line("M10.2,9.6c-1.4,-1.1 -3.5,-1 -4.7,0.3 -0.8,0.8 -0.9,1.9 -0.6,2.8 -1.4,0.1 -2.6,1 -2.8,2.5 -0.3,2.1 1.3,4.5 3.4,5.5 2.2,1 4.6,0.6 5.4,-1.1 0.5,-1 0.3,-2 -0.3,-2.8 1,0.2 2,-0.1 2.6,-0.9 1,-1.3 0.7,-3.2 -0.5,-4.4z")
            // input jack
            line("M7.4,15.4l1.6,1.6")
        }
    }
    val drums by lazy {          // drum: wide kick head + body + lugs + two sticks
        icon("instrument.drums") {
            // This uses the same two-half-arc method as `circle`, but with radii 7.5 by 2.6, which
            // gives a wide ellipse centred at 12,11.5.
            line("M4.5,11.5a7.5,2.6 0,1 0,15 0a7.5,2.6 0,1 0,-15 0z")   // drum head (wide kick ellipse)
            // The side lines drop 6.2 units from the ends of the ellipse. The bottom curve uses
            // the same 7.5 and 2.6 extents, so it matches the lower half of the head.
            line("M4.5,11.5v6.2c0,1.45 3.36,2.6 7.5,2.6s7.5,-1.15 7.5,-2.6v-6.2") // cradle / body sides
            line("M7,13.6v6M12,14.1v6.2M17,13.6v6")  // lugs below
            line("M5.5,3.2l5.3,6.4M18.5,3.2l-5.3,6.4") // sticks
        }
    }
    val keys by lazy {           // piano keyboard
        icon("pianokeys") {
            line("M4 3.5h16a1 1 0 0 1 1 1v15a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1v-15a1 1 0 0 1 1-1z")
            line("M9 13.5v7M15 13.5v7")
            // The black keys are filled 4-unit-wide blocks from y 3.5 to 13.5. The strokes at x 9
            // and 15 start at 13.5, so they split the white keys only below the black ones.
            solid("M7 3.5h4v10H7z"); solid("M13 3.5h4v10h-4z")
        }
    }
    val mic by lazy { icon("music.mic") { line("M12 3a3.5 3.5 0 0 0-3.5 3.5v5a3.5 3.5 0 0 0 7 0v-5A3.5 3.5 0 0 0 12 3z"); line("M5.5 11.5a6.5 6.5 0 0 0 13 0"); line("M12 18v3.5") } }
    /**
     * The "h.01" segments are almost zero length, and with round caps each one renders as a dot
     * about 1.8 units wide, like an indicator light.
     */
    val server by lazy { icon("server.rack") { line("M5 4h14a1.5 1.5 0 0 1 1.5 1.5v3A1.5 1.5 0 0 1 19 10H5a1.5 1.5 0 0 1-1.5-1.5v-3A1.5 1.5 0 0 1 5 4z"); line("M5 14h14a1.5 1.5 0 0 1 1.5 1.5v3A1.5 1.5 0 0 1 19 20H5a1.5 1.5 0 0 1-1.5-1.5v-3A1.5 1.5 0 0 1 5 14z"); line("M7 7h.01M7 17h.01M11 7h.01M11 17h.01") } }
    val musicNote by lazy { icon("music.note") { line("M9 18V5.5l10.5-2V16"); line(circle(6.5, 18, 2.5)); line(circle(17, 16, 2.5)) } }
    val external by lazy { icon("arrow.up.right") { line("M7 17L17 7M8.5 7H17v8.5") } }
    val share by lazy { icon("square.and.arrow.up") { line("M12 14.5V3.5M8 7.5l4-4 4 4"); line("M8.5 10H7a2 2 0 0 0-2 2v7a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2v-7a2 2 0 0 0-2-2h-1.5") } }

    // ── Instrument glyph lookup ─────────────────────────────────────────────
    fun of(instrument: Instrument): ImageVector = when (instrument) {
        Instrument.Guitar -> guitar
        Instrument.Bass -> bass
        Instrument.Drums -> drums
        Instrument.Keys -> keys
        Instrument.Vocals -> mic
    }
}
