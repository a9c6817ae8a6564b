package biz.evvifen.riffalong.chords

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.core.ChordSheet
import biz.evvifen.riffalong.core.Key
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.BorderedButton
import biz.evvifen.riffalong.ui.ProminentButton

import java.util.Locale

import kotlin.math.max

/**
 * The chord-over-word song sheet: each chord sits above the word it lands on, and a line
 * without words shows its chords as bars on one row.
 *
 * Tapping a word or chord seeks playback there; long-pressing fixes the word or the chord.
 * The playing word and chord are tinted. `clock` is read inside derived states, so playback
 * ticks only recompose the tinted values, not the rows.
 */
@Composable
fun ChordSheetView(
    sheet: ChordSheet,
    chart: ChordChart,
    clock: State<Double>,
    simple: Boolean,
    isPlaying: Boolean,
    scale: Double, // All text sizes multiply by this; 1.0 = default.
    onSeek: (Double) -> Unit,
    onFixChord: (beat: Int) -> Unit,
    onFixWord: (wordIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only these track the clock, each as its own derived state; everything else is static.
    val word by remember(sheet) { derivedStateOf { sheet.wordIndex(clock.value) } }
    // Keyed on sheet so that a new sheet rebuilds the derived state. Without the key it would keep
    // reading the old sheet captured in the lambda.
    val line by remember(sheet) { derivedStateOf { sheet.lineIndex(clock.value) } }
    // chord is the beat that changeStart gives for the beat at the clock, and ChordLabelText tints
    // a piece whose beat equals it. It is null when beatIndex gives null, and then no chord is
    // tinted.
    val chord by remember(chart) { derivedStateOf { chart.beatIndex(clock.value)?.let { chart.changeStart(it) } } }

    val wordSize = 18.sp * scale.toFloat()
    // At scale 1.0 this is 16.2sp, which makes chordHeight 22.68sp in dp.
    val chordSize = 18.sp * 0.9f * scale.toFloat()
    val density = LocalDensity.current
    // Fixed chord-row height so the word baseline is identical on every line.
    val chordHeight = with(density) { (chordSize * 1.4f).toDp() }
    val list = rememberLazyListState()

    // While playing, scroll so the line before the current one is at the top. On a new sheet,
    // jump straight to the current line instead of scrolling there.
    LaunchedEffect(line) {
        // isPlaying is the value when this effect starts for a line. A null line does nothing, and
        // line 0 goes to item 0 through max, for example line 5 puts item 4 at the top.
        if (isPlaying) line?.let { list.animateScrollToItem(max(0, it - 1)) }
    }
    // Keyed on sheet, so this also runs on first composition. It jumps without animating whether
    // or not playback is on.
    LaunchedEffect(sheet) { line?.let { list.scrollToItem(max(0, it - 1)) } }

    LazyColumn(
        modifier
            .fillMaxSize()
            .background(theme.ground),
        state = list,
        contentPadding = PaddingValues(12.dp),
    ) {
        items(sheet.lines.size) { i ->
            val l = sheet.lines[i]
            // When line is null, no row is playing.
            val playing = i == line
            // Lines sit close together, with a larger gap where a new block starts.
            val top = when {
                i == 0 -> 0.dp
                // At scale 1.0 the block gap is 21.6sp, converted to dp so it grows with the text.
                l.startsBlock -> with(density) { (wordSize * 1.2f).toDp() }
                else -> 2.dp
            }
            Box(
                Modifier
                    .padding(top = top)
                    .fillMaxWidth()
                    .background(if (playing) theme.raised else theme.ground, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    // Merge the row into one node a screen reader can read, with the playing
                    // line marked as selected.
                    .semantics(mergeDescendants = true) {
                        contentDescription = describe(l, chart.key, simple)
                        selected = playing
                    },
            ) {
                if (l.kind == ChordSheet.Line.Kind.words) {
                    // Each word owns its cell (chord above, word below); words flow together
                    // like prose.
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (p in l.pieces) {
                            Piece(p, sheet, chart.key, simple, wordSize, chordSize, chordHeight,
                                playing, word, chord,
                                onSeek, onFixChord, onFixWord, p.beat?.let { chart.beats[it].time } ?: p.time)
                        }
                    }
                } else {
                    // An instrumental line: its title, then its bars of chords, each bar opened
                    // by a bar line and the last one closed by another.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            title(l.kind).uppercase(),
                            color = theme.muted,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        FlowRow(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            itemVerticalAlignment = Alignment.CenterVertically,
                        ) {
                            for (bar in l.bars) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    BarLine(chordHeight)
                                    for (p in bar) {
                                        // Long-press does nothing on a chord piece without a beat.
                                        Box(
                                            Modifier
                                                .padding(horizontal = with(density) { (chordSize * 0.35f).toDp() })
                                                .height(chordHeight)
                                                // Tap seeks; long-press fixes a timed chord.
                                                .combinedClickable(
                                                    onClick = { onSeek(p.time) },
                                                    onLongClick = {
                                                        p.beat?.let { onFixChord(it) }
                                                    },
                                                )
                                                .seekOnRightPress { onSeek(p.time) },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // The shared chord text, so naming switches with the setting.
                                            ChordLabelText(p, chart.key, simple,
                                                chordSize, playing, chord)
                                        }
                                    }
                                }
                            }
                            // This closing bar line is an item of the FlowRow, so it can wrap onto
                            // a row of its own. It is still drawn when the line has no bars.
                            BarLine(chordHeight)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One word and the chord above it, as a single column. Tap seeks; long-press fixes the word,
 * or the chord when there is no word.
 */
@Composable
private fun Piece(
    p: ChordSheet.Piece,
    sheet: ChordSheet,
    key: Key,
    simple: Boolean,
    wordSize: TextUnit,
    chordSize: TextUnit,
    chordHeight: Dp,
    playing: Boolean,
    word: Int?,
    chord: Int?,
    onSeek: (Double) -> Unit,
    onFixChord: (Int) -> Unit,
    onFixWord: (Int) -> Unit,
    /** When the chord over the word begins, where a right press on the chord seeks. */
    chordTime: Double,
) {
    val density = LocalDensity.current
    val w = p.word
    Column(
        Modifier
            .padding(end = with(density) { (wordSize * 0.3f).toDp() })
            .combinedClickable(
                onClick = { onSeek(p.time) },
                onLongClick = {
                    if (w != null) onFixWord(w) else p.beat?.let { onFixChord(it) }
                },
            )
            .seekOnRightPress { onSeek(p.time) },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The chord row has the same height whether or not there is a chord, so the words below
        // it share one baseline. When a word carries a chord, the chord is its own tap/long-press
        // target, so it can be fixed apart from the word.
        Box(
            Modifier
                .height(chordHeight)
                .then(if (p.chord != null && w != null) Modifier.combinedClickable(
                    onClick = { onSeek(chordTime) },
                    onLongClick = { p.beat?.let { onFixChord(it) } },
                ).seekOnRightPress { onSeek(chordTime) } else Modifier),
            contentAlignment = Alignment.BottomStart,
        ) { ChordLabelText(p, key, simple, chordSize, playing, chord) }
        if (w != null) {
            // w must be a valid index into sheet.words, or this throws.
            val heard = sheet.words[w]
            // A missing confidence counts as sure. Only values below 0.2 are unsure, so exactly
            // 0.2 is not.
            val unsure = (heard.confidence ?: 1.0) < 0.2
            Text(
                heard.text,
                fontSize = wordSize,
                color = if (w == word) theme.mark else theme.ink,
                // An unsure word gets a dotted underline.
                modifier = if (unsure) Modifier.dottedUnderline() else Modifier,
                maxLines = 1,
            )
        } else {
            // This placeholder keeps the word row's height for a cell with only a chord, so its
            // chord lines up with its neighbours. At scale 1.0 it is at least 9sp wide.
            Text(" ", fontSize = wordSize,
                modifier = Modifier.widthIn(min = with(density) { (wordSize * 0.5f).toDp() }))
        }
    }
}

/**
 * A chord label as styled text on one line, highlighted when it is the chord playing now.
 */
@Composable
private fun ChordLabelText(
    p: ChordSheet.Piece,
    key: Key,
    simple: Boolean,
    size: TextUnit,
    playing: Boolean,
    chord: Int?,
) {
    // No chord draws nothing. The caller's box still keeps the chord-row height.
    val c = p.chord ?: return
    // A piece without a beat is never current, even when chord is null. Only pieces on the playing
    // line can be current.
    val current = playing && p.beat != null && p.beat == chord
    // A chord change is in the mark colour; continuing chords and no-chord are muted. How a
    // chord is named goes through ChordText.
    val color = when {
        // onMark is read against the mark-coloured pill that the current chord gets below.
        current -> theme.onMark
        p.continuing || c.isNoChord -> theme.muted
        else -> theme.mark
    }
    val label = ChordText.text(c, key, simple, size, color,
        if (p.continuing) FontWeight.Normal else FontWeight.SemiBold)
    Text(label, modifier = if (current) Modifier
        .background(theme.mark, RoundedCornerShape(5.dp))
        .padding(horizontal = 3.dp) else Modifier, maxLines = 1)
}

@Composable
private fun BarLine(height: Dp) {
    Box(
        Modifier
            .width(1.dp)
            .height(height)
            .background(theme.muted.copy(alpha = 0.7f)),
    )
}

/**
 * Underlines the content with a dotted line drawn behind it.
 */
private fun Modifier.dottedUnderline(): Modifier = this.drawBehind {
    // The line sits 1dp above the bottom edge, so the 1.5dp stroke stays inside the bounds. The
    // dashes are 1.5dp on and 2.5dp off.
    val y = size.height - 1.dp.toPx()
    drawLine(
        theme.muted, Offset(0f, y), Offset(size.width, y),
        strokeWidth = 1.5.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5.dp.toPx(), 2.5.dp.toPx())),
    )
}

private fun title(kind: ChordSheet.Line.Kind): String = when (kind) {
    ChordSheet.Line.Kind.intro -> "Intro"
    ChordSheet.Line.Kind.instrumental -> "Instrumental"
    ChordSheet.Line.Kind.outro -> "Outro"
    // Word lines have no title. The empty string is never shown, because the title Text is only
    // built for other kinds.
    ChordSheet.Line.Kind.words -> ""
}

/** A plain-language summary of a line for screen readers: title and bars of chords, or words. */
private fun describe(l: ChordSheet.Line, key: Key, simple: Boolean): String {
    val chord: (ChordSheet.Piece) -> String? = { p -> p.chord?.name(key, simple) }
    return if (l.kind != ChordSheet.Line.Kind.words) {
        // Pieces without a chord are dropped and bars are separated by "; ". For example bars [C,
        // G] and [Am] read "Intro: C, G; Am". An empty bar leaves nothing between two separators.
        val bars = l.bars.joinToString("; ") { bar -> bar.mapNotNull(chord).joinToString(", ") }
        "${title(l.kind)}: $bars"
    } else {
        // Each piece reads as "(chord) text", for example "(C) hello". A piece with neither reads
        // as an empty string between spaces.
        l.pieces.joinToString(" ") { p ->
            listOfNotNull(chord(p)?.let { "($it)" }, p.text.ifEmpty { null }).joinToString(" ")
        }
    }
}

/**
 * What is shown when there are no words: a spinner or glyph, a title for the state, and the
 * matching action.
 */
@Composable
fun WordsStatus(
    prompt: WordsPrompt,
    languages: List<Locale>,
    onWrite: (Locale) -> Unit,
    onAnswer: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxSize().background(theme.ground).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (prompt) {
            // Working: a spinner. Everything else is a small glyph.
            WordsPrompt.Running -> CircularProgressIndicator(
                Modifier.size(28.dp),
                color = theme.mark,
                strokeWidth = 3.dp,
            )
            else -> Icon(
                Icons.Default.FormatQuote,
                null,
                Modifier.size(32.dp),
                tint = theme.mark,
            )
        }
        // The when is exhaustive, so a new WordsPrompt value must be given a title here (or null).
        val title = when (prompt) {
            WordsPrompt.Ask -> "Transcribe your songs?"
            // No title: the button below is the whole prompt.
            WordsPrompt.Offer -> null
            WordsPrompt.NotReady -> "Available once the song is ready."
            WordsPrompt.Running -> "Transcribing…"
            WordsPrompt.Failed -> "Couldn't transcribe this song."
            WordsPrompt.NothingHeard -> "No singing found."
        }
        title?.let {
            Text(
                it,
                color = theme.ink,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        when (prompt) {
            // Decline or accept transcribing.
            WordsPrompt.Ask ->
                Row(
                    Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    BorderedButton({ onAnswer(false) }) { Text("No thanks") }
                    ProminentButton("Transcribe", { onAnswer(true) })
                }
            // Offer is labelled "Transcribe" and the two failure states "Try again". NotReady and
            // Running get no action.
            WordsPrompt.Offer, WordsPrompt.Failed, WordsPrompt.NothingHeard ->
                LanguageButton(
                    when (prompt) {
                        WordsPrompt.Offer -> "Transcribe"
                        else -> "Try again"
                    },
                    languages,
                    onWrite,
                    Modifier.padding(top = 4.dp),
                )
            else -> Unit
        }
    }
}

/**
 * A button that starts transcribing in a language. With more than one language it opens a
 * menu to pick one; otherwise it uses the only one, or US English when there is none.
 */
@Composable
fun LanguageButton(
    title: String,
    languages: List<Locale>,
    onWrite: (Locale) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        ProminentButton(title, {
            // The menu opens only for two or more languages. With one language it is used
            // directly, and with none Locale.US is used.
            if (languages.size > 1) expanded = true else onWrite(languages.firstOrNull() ?: Locale.US)
        })
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = theme.raised,
        ) {
            for (l in languages) {
                // The menu is closed before onWrite runs.
                DropdownMenuItem(
                    text = { Text(languageName(l)) },
                    onClick = { expanded = false; onWrite(l) },
                )
            }
        }
    }
}

/**
 * The language's name, as written in the default locale.
 */
fun languageName(locale: Locale): String =
    locale.getDisplayName(Locale.getDefault())
