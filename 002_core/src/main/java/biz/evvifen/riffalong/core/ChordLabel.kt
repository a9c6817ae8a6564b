package biz.evvifen.riffalong.core

/**
 * A chord as the decoder names it in Harte notation ("N", "C:maj", "F#:min7", "A:maj/3"):
 * root and bass as pitch classes (0 = C) and a quality. No chord has no root.
 */
data class ChordLabel(val root: Int?, val quality: Quality = Quality.major, val bass: Int? = null) {

    /** [harte] is the Harte suffix, [raised] the suffix shown raised after the root. */
    enum class Quality(val harte: String, val raised: String, val intervals: List<Int>) {
        major("maj", "", listOf(0, 4, 7)),
        minor("min", "m", listOf(0, 3, 7)),
        dominant7("7", "7", listOf(0, 4, 7, 10)),
        minor7("min7", "m7", listOf(0, 3, 7, 10)),
        major7("maj7", "maj7", listOf(0, 4, 7, 11)),
        power("(1,5)", "5", listOf(0, 7)),
        sus4("sus4", "sus4", listOf(0, 5, 7)),
        sus2("sus2", "sus2", listOf(0, 2, 7)),
        dim("dim", "dim", listOf(0, 3, 6)),
        aug("aug", "aug", listOf(0, 4, 8)),
        seventhSus4("sus4(b7)", "7sus4", listOf(0, 5, 7, 10)),
        halfDim7("hdim7", "m7♭5", listOf(0, 3, 6, 10)),
        dim7("dim7", "dim7", listOf(0, 3, 6, 9)),
        ninth("9", "9", listOf(0, 4, 7, 10, 14)),
        major9("maj9", "maj9", listOf(0, 4, 7, 11, 14)),
        minor9("min9", "m9", listOf(0, 3, 7, 10, 14)),
        eleventh("11", "11", listOf(0, 4, 7, 10, 14, 17)),
        thirteenth("13", "13", listOf(0, 4, 7, 10, 14, 17, 21));

        /** The plain triad (or power chord) this quality is named as in simple names. */
        val simple: Quality get() = when (this) {
            major, dominant7, major7, ninth, major9, eleventh, thirteenth -> major
            minor, minor7, minor9 -> minor
            dim, halfDim7, dim7 -> dim
            sus4, seventhSus4 -> sus4
            else -> this
        }
    }

    /** A chord name split for display: root, the raised suffix, and the bass after a slash. */
    data class NameParts(val root: String, val raised: String, val bass: String?)

    val isNoChord: Boolean get() = root == null

    /** Harte notation, as chord fixes and charts store it. */
    val harte: String get() {
        val r = root ?: return "N"
        val slash = bass?.takeIf { it != r }?.let { "/" + degrees[(it - r + 12) % 12] } ?: ""
        return "${ChordDecoder.roots[r]}:${quality.harte}$slash"
    }

    /** Root, suffix and bass spelled in [key]; [simple] names the plain triad without the bass. */
    fun nameParts(key: Key, simple: Boolean): NameParts {
        val r = root ?: return NameParts("N.C.", "", null)
        val q = if (simple) quality.simple else quality
        val b = if (simple) null else bass?.takeIf { it != r }?.let { key.spell(it) }
        return NameParts(key.spell(r), q.raised, b)
    }

    fun name(key: Key, simple: Boolean): String =
        nameParts(key, simple).let { it.root + it.raised + (it.bass?.let { b -> "/$b" } ?: "") }

    companion object {
        val noChord = ChordLabel(null)

        /** Bass degrees by semitones above the root, as Harte writes them after the slash. */
        private val degrees = listOf("1", "b2", "2", "b3", "3", "4", "b5", "5", "b6", "6", "b7", "7")
        private val naturals = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)
        private val steps = mapOf(1 to 0, 2 to 2, 3 to 4, 4 to 5, 5 to 7, 6 to 9, 7 to 11, 9 to 2, 11 to 5, 13 to 9)

        /** Parses Harte notation; "N", "X" and unreadable roots are no chord, "C" alone is C major. */
        operator fun invoke(harte: String): ChordLabel {
            val text = harte.trim()
            val root = pitchClass(text.substringBefore(':').substringBefore('/')) ?: return noChord
            val rest = if (':' in text) text.substringAfter(':') else ""
            val suffix = rest.substringBefore('/')
            val quality = Quality.entries.firstOrNull { it.harte == suffix }
                ?: if (suffix.startsWith("min")) Quality.minor else Quality.major
            val bass = if ('/' in text) interval(text.substringAfter('/'))?.let { (root + it) % 12 } else null
            return ChordLabel(root, quality, bass?.takeIf { it != root })
        }

        /** "C", "F#", "Bb", "Ebb" to a pitch class; null when it doesn't start with a letter. */
        private fun pitchClass(name: String): Int? {
            var pc = naturals[name.firstOrNull() ?: return null] ?: return null
            for (c in name.drop(1)) pc += when (c) {
                '#', '♯' -> 1
                'b', '♭' -> -1
                else -> return null
            }
            return (pc % 12 + 12) % 12
        }

        /** A Harte degree ("3", "b7", "#5") to semitones above the root. */
        private fun interval(degree: String): Int? {
            val shift = degree.count { it == '#' } - degree.count { it == 'b' }
            val step = steps[degree.trimStart('#', 'b').toIntOrNull() ?: return null] ?: return null
            return (step + shift + 12) % 12
        }
    }
}
