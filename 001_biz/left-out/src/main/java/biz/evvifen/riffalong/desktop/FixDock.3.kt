package biz.evvifen.riffalong.desktop

/** The note lengths offered, each with its label. */
private val LENGTHS = listOf(1 to "Whole", 2 to "Half", 4 to "4th", 8 to "8th", 16 to "16th")

/**
 * Each entry is the id passed to editor.toggle and looked up in caret.techniques, then the title
 * and its key hint.
 */
private val TECHNIQUES = listOf(
    Triple("s", "Slide", "/"), Triple("v", "Vibrato", "~"), Triple("b", "Bend", "⤴"),
)
