/*
 * Checks ChordChart and ChordSheet on a fixed analysis of 20 beats half a second apart, with a
 * downbeat every four beats. The first test lays chord fixes over detected segments. It reads the
 * resulting bars, beat chords, change flags, positions, lookups by time and spans. The second
 * joins a chart with timed words and checks how ChordSheet splits them into intro, sung and outro
 * lines and puts chords on words.
 */
package biz.evvifen.riffalong.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ChordChartTest {
    /** 20 beats half a second apart, four to a bar. */
    private fun analysis(vararg chords: Triple<Double, Double, String>) = SongAnalysis(
        beats = DoubleArray(20) { it * 0.5 },
        downbeats = DoubleArray(5) { it * 2.0 },
        chords = chords.map { ChordDecoder.Segment(it.first, it.second, it.third) },
        tuning = 0.0,
    )

    @Test
    fun `the chart puts one chord on each beat with fixes laid over the detection`() {
        val chart = ChordChart(
            analysis(Triple(0.0, 4.0, "C:maj"), Triple(4.0, 10.0, "G:maj")),
            fixes = listOf(ChordFix(2.0, 4.0, "A:min"), ChordFix(7.0, 7.0, "D:maj")),
        )
        // Downbeats at 0, 2, 4, 6 and 8 s fall on beats 0, 4, 8, 12 and 16, giving five four-beat
        // bars.
        assertEquals(List(4) { it * 4 until it * 4 + 4 } + listOf(16 until 20), chart.bars)
        // The A:min fix over 2–4 s takes beats 4–7 from C. The zero-length D:maj fix at 7.0 s
        // marks no change, since only beats 0, 4 and 8 change below.
        assertEquals(listOf("C:maj", "A:min", "G:maj", "G:maj", "G:maj"), chart.bars.map { chart.beats[it.first].chord.harte })
        assertEquals(listOf(0, 4, 8), chart.beats.indices.filter { chart.beats[it].changes })
        // Positions count 1 to 4 from each bar's downbeat.
        assertEquals(listOf(1, 2, 3, 4), chart.beats.take(4).map { it.position })
        // The end is the last segment's end, 10.0 s, not the last beat at 9.5 s.
        assertEquals(10.0, chart.end)
        // 2.04 s maps to the beat at 2.0 s; -0.04 s still maps to beat 0, but -0.2 s is too far
        // before it and gives null.
        assertEquals(4, chart.beatIndex(2.04))
        assertEquals(0, chart.beatIndex(-0.04))
        assertNull(chart.beatIndex(-0.2))
        // A beat under a fix spans the fix's extent, while beat 8 spans the whole G segment.
        assertEquals(ChordChart.Span(2.0, 4.0), chart.span(4))
        assertEquals(ChordChart.Span(4.0, 10.0), chart.span(8))
    }

    @Test
    fun `the sheet lays chords over the words they land on and bars where nothing is sung`() {
        // Segments: C 0–3 s, A minor 3–4.5 s, G 4.5–8 s, F 8–10 s; the words run from 2.0 s to 5.0
        // s.
        val chart = ChordChart(analysis(Triple(0.0, 3.0, "C:maj"), Triple(3.0, 4.5, "A:min"), Triple(4.5, 8.0, "G:maj"), Triple(8.0, 10.0, "F:maj")))
        val words = listOf("Hold" to 2.0, "me" to 2.5, "close" to 3.0, "and" to 4.0, "slow." to 4.6)
            .map { (text, start) -> SongWords.Word(text, start, start + 0.4) }
        val sheet = ChordSheet(chart, words)

        // Chords before the first word form an intro line and chords after the last word an outro.
        assertEquals(listOf(ChordSheet.Line.Kind.intro, ChordSheet.Line.Kind.words, ChordSheet.Line.Kind.outro), sheet.lines.map { it.kind })
        val sung = sheet.lines[1]
        // A chord lands on the word where it starts or on the next word after a gap. G starts at
        // 4.5 s, between "and" (ending 4.4 s) and "slow." (starting 4.6 s), so it lands on
        // "slow.".
        assertEquals(listOf("Hold" to "C:maj", "me" to null, "close" to "A:min", "and" to null, "slow." to "G:maj"),
            sung.pieces.map { it.text to it.chord?.harte })
        // C began at 0 s, before "Hold", so the word carries it as a continuing chord.
        assertEquals(true, sung.pieces[0].continuing)
        assertEquals(listOf(listOf("C:maj")), sheet.lines[0].bars.map { bar -> bar.map { it.chord!!.harte } })
        // G carries on from the sung line into the outro's first bar, while F starts fresh at 8 s.
        assertEquals(listOf(listOf("G:maj" to true), listOf("F:maj" to false)),
            sheet.lines[2].bars.map { bar -> bar.map { it.chord!!.harte to it.continuing } })
        // 3.1 s falls inside "close" (3.0–3.4 s); 7.0 s is after every word and gives null.
        assertEquals(2, sheet.wordIndex(3.1))
        assertNull(sheet.wordIndex(7.0))
        assertEquals(1, sheet.lineIndex(2.5))
    }
}
