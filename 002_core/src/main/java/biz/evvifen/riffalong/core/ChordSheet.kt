package biz.evvifen.riffalong.core

import kotlin.math.abs

/** A chord sheet: lyric *lines* with each chord laid over the word it lands on, and rows of *bars*
 *  for the stretches with nothing sung. */
data class ChordSheet(val lines: List<Line>, val words: List<SongWords.Word>) {
    /** Text with an optional chord over it. [word] is an index into [ChordSheet.words], null for a
     *  chord with no word under it; [beat] is the beat the chord's change began on, and [continuing]
     *  marks a chord held over from before. */
    data class Piece(val text: String, val word: Int?, val chord: ChordLabel?, val beat: Int?, val continuing: Boolean, val time: Double)

    data class Line(
        val kind: Kind,
        /** [text][chord] segments; empty for all but [Kind.words]. */
        val pieces: List<Piece>,
        /** Chord pieces per bar; empty for [Kind.words]. */
        val bars: List<List<Piece>>,
        val start: Double,
        val end: Double,
        /** Extra space above, for something that didn't follow directly from the last line. */
        val startsBlock: Boolean,
    ) {
        /** [instrumental] is any stretch with nothing sung in it that isn't the intro or the outro. */
        enum class Kind { words, intro, instrumental, outro }
    }

    /** The word sung at [at], or null. */
    public fun wordIndex(at: Double): Int? = last(words.size) { words[it].start <= at + 0.05 }?.let { i ->
        val next = words.getOrNull(i + 1)?.start ?: Double.POSITIVE_INFINITY
        // A word stays current until the next word starts or one second past its own end,
        // whichever is sooner. The gap after that gives null.
        if (at < swiftMin(next, words[i].end + 1)) i else null
    }

    /** The line showing at [at]: the last one that has started by [at]. */
    public fun lineIndex(at: Double): Int? = last(lines.size) { lines[it].start <= at + 0.05 }

    companion object {
        /** Lays out [words] against [chart]. */
        public operator fun invoke(chart: ChordChart, words: List<SongWords.Word>): ChordSheet {
            return Builder(chart, words).build()
        }

        /** The last i in [0, count) with [isBefore](i), for a predicate true up to some i and false
         *  after. */
        private inline fun last(count: Int, isBefore: (Int) -> Boolean): Int? {
            // The search assumes the predicate holds at 0, so a false first value means nothing
            // qualifies.
            if (count <= 0 || !isBefore(0)) return null
            var low = 0
            var high = count - 1
            while (low < high) {
                // Rounding mid up lets low = mid always advance. Rounding down would stall once
                // high = low + 1 and mid stayed at low.
                val mid = (low + high + 1) / 2
                if (isBefore(mid)) low = mid else high = mid - 1
            }
            return low
        }
    }

    private class Builder(val chart: ChordChart, input: List<SongWords.Word>) {
        // Words with text, in time order.
        val words = input.filter { it.text.isNotEmpty() }
            .sortedWith { a, b -> if (a.start < b.start) -1 else if (b.start < a.start) 1 else 0 }
        val beats = chart.beats
        /** The median beat length, and a bar of the most common number of beats per bar. */
        val beat: Double
        val bar: Double
        /** Downbeat times; line breaks prefer to fall near one. */
        val downbeats: List<Double>

        init {
            val spacing = (1 until beats.size)
                .map { beats[it].time - beats[it - 1].time }
                .sortedWith { a, b -> if (a < b) -1 else if (b < a) 1 else 0 }
            // Sorted gaps at size / 2 give the upper median: gaps 0.4, 0.5, 0.6, 0.7 pick 0.6.
            // With fewer than two beats this falls back to 0.5, and it never goes below 0.2.
            beat = swiftMax(0.2, spacing.getOrNull(spacing.size / 2) ?: 0.5)
            // A bar's length in beats, counting both ends of its range.
            val spans = chart.bars.groupingBy { it.last + 1 - it.first }.eachCount()
            // The bar length seen most often; on a tie, the shorter one.
            var usual: Int? = null
            for ((length, n) in spans) {
                val top = usual
                if (top == null || n > spans.getValue(top) ||
                    (n == spans.getValue(top) && length < top)) usual = length
            }
            // With no bars this assumes four beats, so a 0.5 s beat gives a 2.0 s bar.
            bar = beat * maxOf(usual ?: 4, 1)
            downbeats = chart.bars.map { beats[it.lower].time }
        }

        /** Whether word [i] ends in one of [marks]. */
        fun ends(i: Int, marks: String): Boolean = words[i].text.lastOrNull()?.let { it in marks } ?: false

        /** The beat a chord's change began on, walking back through beats that hold it. */
        fun changeStart(index: Int): Int {
            var i = index
            while (i > 0 && !beats[i].changes) i--
            return i
        }

        fun chordPiece(i: Int, continuing: Boolean) =
            Piece("", null, beats[i].chord, changeStart(i), continuing, beats[i].time)

        val IntRange.lower: Int get() = first

        val IntRange.upper: Int get() = last + 1

        /** Splits a group of words running longer than about two bars at its best-scoring cut,
         *  recursively. */
        fun split(group: List<Int>): List<List<Int>> {
            val first = words[group.first()].start
            val length = words[group.last()].end - first
            // With a 2.0 s bar and 0.5 s beat, only groups longer than 4.25 s are split.
            if (!(group.size > 1 && length > 2 * bar + beat / 2)) return listOf(group)
            val cuts = (1 until group.size).toList()
            // Groups of four or more must leave at least two words on each side of the cut.
            val allowed = if (group.size >= 4) cuts.filter { it >= 2 && group.size - it >= 2 } else cuts
            val candidates = if (allowed.isEmpty()) cuts else allowed

            // A cut before group[k] scores for punctuation, a pause, a nearby downbeat, and balance.
            fun score(k: Int): Double {
                val start = words[group[k]].start
                // A gap of a third of a beat adds 1; two thirds of a beat or more reaches the cap
                // of 2.
                val pause = swiftMin(2.0, 3 * swiftMax(0.0, start - words[group[k - 1]].end) / beat)
                var nearest: Double? = null
                for (d in downbeats) {
                    val v = abs(d - start)
                    if (nearest == null || v < nearest) nearest = v
                }
                val near = nearest ?: beat
                // Balance is 0.5 for a cut at the midpoint and 0 at either end. Length is positive
                // here because of the length check above.
                return (if (ends(group[k - 1], ",.;!?")) 2.0 else 0.0) + pause +
                    (1 - swiftMin(near / beat, 1.0)) +
                    0.5 * (1 - abs(2 * (start - first) - length) / length)
            }

            // The first of the best-scoring cuts.
            var best = candidates[0]
            // Strict < keeps the earliest of tied cuts.
            for (c in candidates) if (score(best) < score(c)) best = c
            return split(group.subList(0, best)) + split(group.subList(best, group.size))
        }

        fun build(): ChordSheet {
            // A new line starts after a long pause, where a sentence ends and the next phrase begins,
            // or at a phrase start after a short pause.
            val groups = mutableListOf<MutableList<Int>>()
            for ((i, word) in words.withIndex()) {
                val last = groups.lastOrNull()?.lastOrNull()
                if (last != null) {
                    val pause = word.start - words[last].end
                    val turning = word.phraseStart && ends(last, ".!?")
                    // A 0.5 s beat gives a 0.7 s breath; a 0.8 s beat gives 1.0 s.
                    val breath = pause >= swiftMax(0.7, beat * 1.25)
                    if (!breath && !turning && !(word.phraseStart && pause >= 0.25)) {
                        groups[groups.size - 1].add(i)
                        continue
                    }
                }
                groups.add(mutableListOf(i))
            }
            // Split any group too long for one line.
            val lineGroups = groups.flatMap { split(it) }
            val barSpans = chart.bars.map { b ->
                ChordChart.Span(beats[b.lower].time, if (b.upper < beats.size) beats[b.upper].time else chart.end)
            }
            // The 0.05 s margin keeps a word that only touches a bar's edge from marking it sung.
            val sung = barSpans.map { s -> words.any { it.start < s.end - 0.05 && it.end > s.start + 0.05 } }
            // Runs of consecutive bars with nothing sung, as [a, b).
            val runs = mutableListOf<IntRange>()
            for ((b, isSung) in sung.withIndex()) {
                if (!isSung) {
                    val last = runs.lastOrNull()
                    // Extend the last run when bar b follows it directly.
                    if (last != null && last.last + 1 == b) runs[runs.size - 1] = last.first until b + 1
                    else runs.add(b until b + 1)
                }
            }
            // Lines open half a beat before their first word, so a change just ahead of the word
            // goes to that line.
            val lineStarts = lineGroups.map { words[it.first()].start - beat / 2 }
            val lineEnds = lineGroups.map { words[it.last()].end }
            val owned = List(lineGroups.size) { ArrayList<Int>() }
            if (lineGroups.isNotEmpty()) {
                for ((i, b) in beats.withIndex()) {
                    // Only changes in sung bars go on word lines; unsung bars show as bar rows.
                    if (!b.changes || !sung[b.bar]) continue
                    var g = maxOf(0, lineStarts.indexOfLast { it <= b.time })
                    // A change after an unsung run that follows line g belongs to the next line.
                    if (g + 1 < lineGroups.size && runs.any {
                            barSpans[it.lower].start >= lineEnds[g] - 0.05 &&
                                barSpans[it.upper - 1].end <= b.time + 0.05
                        }) g += 1
                    owned[g].add(i)
                }
            }
            val lines = mutableListOf<Line>()
            for ((g, group) in lineGroups.withIndex()) {
                val pieces = group.map { Piece(words[it].text, it, null, null, false, words[it].start) }.toMutableList()
                for (i in owned[g]) {
                    val t = beats[i].time
                    // Land the chord on the nearest word it falls within, unless that word already has one.
                    val landing = pieces.indices
                        .filter { p -> pieces[p].word?.let { words[it].start - beat / 2 <= t && t < swiftMax(words[it].end, words[it].start + beat / 2) } == true }
                        .minByOrNull { abs(pieces[it].time - t) }
                    // A word with a chord already keeps it, and the later change becomes its own
                    // piece.
                    if (landing != null && pieces[landing].chord == null) {
                        pieces[landing] = pieces[landing].copy(chord = beats[i].chord, beat = i)
                        continue
                    }
                    // Inserting after the last piece at or before t keeps pieces in time order;
                    // with none earlier it goes first.
                    val at = pieces.indexOfLast { it.time <= t } + 1
                    pieces.add(at, chordPiece(i, continuing = false))
                }
                // A line opening without a chord shows the one already sounding under its first word.
                pieces.firstOrNull()?.takeIf { it.chord == null }?.let { leading ->
                    leading.word?.let { word ->
                        chart.beatIndex(words[word].start)
                            ?.takeIf { !beats[it].chord.isNoChord }
                            ?.let { pieces[0] = pieces[0].copy(chord = beats[it].chord, beat = changeStart(it), continuing = true) }
                    }
                }
                // A line starts at its earliest piece.
                var start = 0.0
                for ((p, piece) in pieces.withIndex()) {
                    // A chord piece inserted ahead of the first word can make the line start
                    // before that word.
                    if (p == 0 || piece.time < start) start = piece.time
                }
                lines.add(Line(Line.Kind.words, pieces, emptyList(), start, lineEnds[g], false))
            }
            val firstSung = words.firstOrNull()?.start ?: Double.POSITIVE_INFINITY
            val lastSung = words.lastOrNull()?.end ?: Double.NEGATIVE_INFINITY

            fun silent(b: Int) = chart.bars[b].all { beats[it].chord.isNoChord }

            for (whole in runs) {
                // Trim chordless bars off both ends of the run.
                var a = whole.lower
                var b = whole.upper
                while (a < b && silent(a)) a++
                while (a < b && silent(b - 1)) b--
                if (a >= b) continue
                val bars = (a until b).map { bar ->
                    val range = chart.bars[bar]
                    // A bar that doesn't open on a change shows the chord held into it first.
                    val out = range.filter { beats[it].changes }.map { chordPiece(it, false) }.toMutableList()
                    // The held chord piece is marked continuing and sits before the bar's own
                    // changes.
                    if (!beats[range.lower].changes) out.add(0, chordPiece(range.lower, true))
                    out.toList()
                }
                val start = barSpans[a].start
                val end = barSpans[b - 1].end
                val kind = when {
                    // With no words, firstSung is infinite and every run counts as intro.
                    end <= firstSung + 0.05 -> Line.Kind.intro
                    start >= lastSung - 0.05 -> Line.Kind.outro
                    else -> Line.Kind.instrumental
                }
                lines.add(Line(kind, emptyList(), bars, start, end, true))
            }
            // Word lines and bar rows were built separately, so this merges them by start time.
            lines.sortWith { a, b -> if (a.start < b.start) -1 else if (b.start < a.start) 1 else 0 }
            // A words line starts a block after a line without words or a gap of about a bar.
            for (i in 1 until lines.size) {
                if (lines[i].kind != Line.Kind.words) continue
                val previous = lines[i - 1]
                // With a 2.0 s bar, a gap of 1.8 s or more opens a block.
                val rest = previous.kind != Line.Kind.words || lines[i].start - previous.end >= bar * 0.9
                lines[i] = lines[i].copy(startsBlock = rest)
            }
            // The first line never gets extra space above.
            if (lines.isNotEmpty()) lines[0] = lines[0].copy(startsBlock = false)
            return ChordSheet(lines, words)
        }
    }
}

/** Returns the item whose [value] is nearest to [target], or null for an empty list. */
inline fun <T> List<T>.firstNearest(target: Double, value: (T) -> Double): T? {
    var best: T? = null
    // Never compared on the first pass, because the first item is always taken while best is null.
    var bestDistance = 0.0
    for (item in this) {
        val d = abs(value(item) - target)
        // ties keep the earlier item
        if (best != null && !(d < bestDistance)) continue
        best = item
        bestDistance = d
    }
    return best
}

/** Index of the item whose [value] is nearest to [target], or null for an empty list. */
private inline fun List<Int>.firstNearestIndex(target: Double, value: (Int) -> Double): Int? =
    minByOrNull { abs(value(it) - target) }
