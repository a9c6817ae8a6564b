package biz.evvifen.riffalong.library

/**
 * Normalize song title.
 */
object SongTitle {

    /**
     * Removes video labels such as "(Official Video)" from a title.
     *
     * @param title   the video title to clean.
     * @return cleaned title, or the original if nothing would be left.
     */
    fun removingVideoLabels(title: String): String {
        // "(Official Video)" or "[Lyric Video]" in any case.
        val cleaned =

            title
                // remove bracketed labels
                .replace(bracketed, "")
                // remove trailing labels after a comma
                .replace(trailing, "")
                .trim()

        // Pathological case: when the title is nothing but labels, keep it.
        return if (cleaned.isEmpty()) title else cleaned

    }

    /**
     * Short labels need \b to match only as whole words; the rest match anywhere in the brackets
     * or last comma part, so "(Lyrics by X)" also goes. "Song (Official Video), HD" becomes
     * "Song".
     */
    private const val LABELS =
        "official|video|audio|lyrics?|visuali[sz]er|\\bhd\\b|\\bhq\\b|\\b4k\\b|remaster|explicit|\\bmv\\b"

    // A label inside round or square brackets.
    private val bracketed = Regex(
        "\\s*[(\\[][^)\\]]*($LABELS)[^)\\]]*[)\\]]",
        RegexOption.IGNORE_CASE
    )

    // A label in the last comma-separated part.
    private val trailing = Regex(
        "\\s*,[^,]*($LABELS)[^,]*$",
        RegexOption.IGNORE_CASE
    )

}
