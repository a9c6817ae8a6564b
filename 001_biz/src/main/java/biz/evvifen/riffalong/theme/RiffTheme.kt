package biz.evvifen.riffalong.theme

import android.content.Context
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The app's colour theme, read from the `theme.json` asset bundled with the
 * app.
 */
data class RiffTheme(
    val name: String,
    val isDark: Boolean,
    val ground: Color,
    val surface: Color,
    val raised: Color,
    val ink: Color,
    val muted: Color,
    val tile: Color,
    val mark: Color,
    val onMark: Color,
    val accent: Color,
    val tricky: Color,

    /** Stem colours by stem id; unknown stems fall back to muted. */
    val stems: Map<String, Color>,

    /** The theme's colours as written in `theme.json`, keyed by name; stem
     *  colours are keyed as `stem-<id>`. */
    val hex: Map<String, String>,
) {

    fun stem(id: String): Color = stems[id] ?: muted

    /** The hex colours as a JSON object of `"key":"value"` pairs, sorted by key. */
    val webValues: String
        get() = hex.entries.sortedBy { it.key }
            .joinToString(",", "{", "}") { (k, v) -> "\"$k\":\"$v\"" }

    @Serializable
    private data class File(
        val name: String,
        val colorScheme: String,
        val colors: Map<String, String>,
        val stems: Map<String, String>,
    )

    companion object {
        /**
         * Reading this before load() throws UninitializedPropertyAccessException.
         */
        lateinit var current: RiffTheme
            private set

        /**
         * Read and cache the theme.
         *
         * @throws IllegalStateException if `theme.json` is missing one of the
         *   named colours.
         * @throws IllegalArgumentException if a colour is not a 6- or 8-digit
         *   hex value.
         */
        fun load(context: Context) {
            // Extra keys are tolerated, but all four fields must be present.
            val file = Json { ignoreUnknownKeys = true }.decodeFromString(
                File.serializer(),
                context.assets.open("theme.json").bufferedReader().use { it.readText() },
            )
            val hex = file.colors.toMutableMap()
            file.stems.forEach { (id, value) -> hex["stem-$id"] = value }
            // The default goes into the hex map too, so webValues always carries "tricky".
            if (hex["tricky"] == null) hex["tricky"] = "#EB4848"

            // Reads only the `colors` object, so neither stem entries nor the tricky default can
            // supply a required colour.
            fun color(key: String): Color =
                parse(file.colors[key] ?: error("theme.json: missing color $key"))
            // Any colorScheme other than "light" counts as dark.
            current =
                RiffTheme(
                    name = file.name,
                    isDark = file.colorScheme != "light",
                    ground = color("ground"),
                    surface = color("surface"),
                    raised = color("raised"),
                    ink = color("ink"),
                    muted = color("muted"),
                    tile = color("tile"),
                    mark = color("mark"),
                    onMark = color("onMark"),
                    accent = color("accent"),
                    tricky = parse(hex.getValue("tricky")),
                    stems = file.stems.mapValues { (_, v) -> parse(v) },
                    hex = hex,
                )
        }

        fun parse(hex: String): Color {
            var s = hex.trim().removePrefix("#")
            require(s.length == 6 || s.length == 8) { "bad color $hex" }
            // Digits are RRGGBBAA with alpha last, so 6 digits get opaque alpha appended:
            // "#FF8000" becomes "FF8000FF", giving red 1, green 128/255 ≈ 0.5, blue 0, alpha 1.
            if (s.length == 6) s += "FF"
            // Eight digits overflow Int, so parse as Long; a non-hex digit throws
            // NumberFormatException, which is an IllegalArgumentException.
            val v = s.toLong(16)
            return Color(
                red = (v shr 24 and 0xFF) / 255f,
                green = (v shr 16 and 0xFF) / 255f,
                blue = (v shr 8 and 0xFF) / 255f,
                alpha = (v and 0xFF) / 255f,
            )
        }
    }
}
