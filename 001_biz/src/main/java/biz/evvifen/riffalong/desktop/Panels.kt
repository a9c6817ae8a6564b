/*
 * Draws the desktop side panel and the revert dialog from the state of a SongController and a
 * DesktopState. SidePanelView builds the header and then picks Practice or Sections content from
 * the panel value. Practice shows learned progress with open and resolved tricky sections, and
 * Sections switches between bar-range sections and the track list. Row actions call back into the
 * controller (loop, updateSection, deleteSection, gotItSong, revertTab) and into state.seekToBars.
 * ConfirmRevert draws nothing until c.confirmingRevert is true.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.practice.TrickySection
import biz.evvifen.riffalong.practice.openTrickySections
import biz.evvifen.riffalong.practice.learnedFraction
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tabs.TabController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.ProgressRing
import biz.evvifen.riffalong.ui.ScrollColumn
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Shared formatter for the short date labels, such as "Mar 5". Each caller first converts the
 * Instant to the system default zone, because an Instant can't be formatted with month and day
 * fields directly.
 */
private val dateFormat = DateTimeFormatter.ofPattern("MMM d")

/** The side panel (Practice or Sections). */
@Composable
fun SidePanelView(state: DesktopState, c: SongController, panel: SidePanel, modifier: Modifier = Modifier) {
    Column(modifier = modifier.background(theme.ground)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(start = 16.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val title = when (panel) {
                SidePanel.Practice -> "Practice"
                // This follows the same emptiness test that SectionsContent uses to hide the
                // Sections page, so the title matches what the panel shows.
                SidePanel.Sections -> if (c.tabSections.isEmpty()) "Tracks" else "Sections and tracks"
            }
            Text(title, style = Type.title, modifier = Modifier.weight(1f))
            // Closing clears state.panel. "Esc" is only passed to ToolButton as the shortcut label
            // here.
            ToolButton(Icons.close, "Close", { state.panel = null }, shortcut = "Esc", iconSize = 16.dp, tint = theme.muted)
        }
        ScrollColumn(Modifier.fillMaxSize()) {
            when (panel) {
                SidePanel.Practice -> PracticeContent(state, c)
                SidePanel.Sections -> SectionsContent(state, c)
            }
        }
    }
}

@Composable
private fun PracticeContent(state: DesktopState, c: SongController) {
    val song = c.song
    // A null trickySections list becomes empty. Resolved entries are the ones that aren't open,
    // newest resolvedAt first; Kotlin orders nulls lowest, so a null resolvedAt sorts last.
    val open = song.openTrickySections
    val resolved = (song.trickySections ?: emptyList()).filter { !it.isOpen }.sortedByDescending { it.resolvedAt }
    // A null learnedFraction shows as 0%. For 0.456, 45.6 rounds to 46%.
    val fraction = song.learnedFraction ?: 0.0
    SectionBlock {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                ProgressRing(fraction, modifier = Modifier.size(52.dp), lineWidth = 5.dp)
                Text("${(fraction * 100).roundToInt()}%", style = Type.label.copy(fontWeight = FontWeight.Bold))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Once learnedAt is set, the heading says "Learned" whatever the fraction is.
                Text(
                    if (song.learnedAt != null) "Learned" else "${(fraction * 100).roundToInt()}% learned",
                    style = Type.heading,
                )
                Text(summary(song, open.size), style = Type.small)
            }
        }
        // The button is offered only before the song is marked learned and once its bar count is
        // known.
        if (song.learnedAt == null && song.barCount != null) {
            WordPill(
                "I've got this song",
                c::gotItSong,
                modifier = Modifier.padding(start = 14.dp, bottom = 12.dp),
            )
        }
    }

    if (open.isEmpty()) {
        SectionBlock {
            Text(
                "Play along to find your first tricky spot.",
                style = Type.small,
                modifier = Modifier.padding(14.dp),
            )
        }
    } else {
        SectionBlock("Tricky", footer = "Click one to loop it.") {
            // Every row but the last gets a divider.
            open.forEachIndexed { index, section ->
                TrickyRow(
                    section = section,
                    divider = index < open.lastIndex,
                    onLoop = { state.seekToBars(section.bars); c.loop(section.bars) },
                    onGotIt = { c.updateSection(section.id) { it.copy(resolvedAt = Instant.now()) } },
                    onDelete = { c.deleteSection(section.id) },
                )
            }
        }
    }

    if (resolved.isNotEmpty()) {
        SectionBlock("Got it") {
            resolved.forEachIndexed { index, section ->
                SectionRow(
                    divider = index < resolved.lastIndex,
                    padding = PaddingValues(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(section.title, style = Type.body)
                        // If resolvedAt is null, the date line is left out.
                        section.resolvedAt?.let {
                            Text(it.atZone(ZoneId.systemDefault()).format(dateFormat), style = Type.small)
                        }
                    }
                    ToolButton(
                        Icons.delete,
                        "Delete",
                        { c.deleteSection(section.id) },
                        size = 26.dp,
                        iconSize = 15.dp,
                        tint = theme.muted,
                    )
                }
            }
        }
    }
}

@Composable
private fun TrickyRow(
    section: TrickySection,
    divider: Boolean,
    onLoop: () -> Unit,
    onGotIt: () -> Unit,
    onDelete: () -> Unit,
) {
    SectionRow(
        onClick = onLoop,
        divider = divider,
        padding = PaddingValues(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(section.title, style = Type.label)
            Text(
                stats(section),
                style = Type.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        WordPill("Got it", onGotIt, height = 26.dp)
        ToolButton(Icons.delete, "Delete", onDelete, size = 26.dp, iconSize = 15.dp, tint = theme.muted)
    }
}

/**
 * Checks in order: a learned date wins, then a missing or non-positive bar count gives the prompt.
 * Played bars at or above barCount are not counted. For example, with 40 bars, playedBars {0, 1,
 * 2, 45} and tricky 2, the result is "Played 3 of 40 bars · 2 tricky spots".
 */
private fun summary(song: Song, tricky: Int): String {
    val learned = song.learnedAt
    if (learned != null) return "Got it ${learned.atZone(ZoneId.systemDefault()).format(dateFormat)}"
    val bars = song.barCount ?: return "Play along to start."
    if (bars <= 0) return "Play along to start."
    val played = (song.playedBars ?: emptySet()).count { it < bars }
    return "Played $played of $bars bars" + if (tricky > 0) " · $tricky tricky spot${if (tricky == 1) "" else "s"}" else ""
}

/**
 * Zero or negative loops give "Not looped yet". With loops 3 and bestRate 0.75 the text is "Looped
 * 3× · best 75% speed". A null bestRate drops the speed part.
 */
private fun stats(section: TrickySection): String {
    if (section.loops <= 0) return "Not looped yet"
    val best = section.bestRate?.let { " · best ${(it * 100).roundToInt()}% speed" } ?: ""
    return "Looped ${section.loops}×$best"
}

@Composable
private fun SectionsContent(state: DesktopState, c: SongController) {
    // Page 0 is Sections and page 1 is Tracks. The starting page is worked out only once by
    // remember, so the check on the last line of this function still sends an empty section list
    // to TrackList.
    var page by remember { mutableStateOf(if (c.tabSections.isEmpty()) 1 else 0) }
    if (c.tabSections.isNotEmpty()) {
        Segmented(
            options = listOf(0 to "Sections", 1 to "Tracks"),
            selected = page,
            onSelect = { page = it },
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        )
    }
    if (page == 0 && c.tabSections.isNotEmpty()) SectionList(state, c) else TrackList(c)
}

@Composable
private fun SectionList(state: DesktopState, c: SongController) {
    val barCount = c.tab.barCount
    val played = c.song.playedBars ?: emptySet()
    // Each section runs up to the bar before the next one; the last one runs to the end of the tab.
    val ranges = remember(c.tabSections, barCount) {
        // Example: sections at bars 0, 8 and 16 with barCount 24 give 0..7, 8..15 and 16..23. If
        // two sections share a bar, end falls below the start and maxOf shrinks the range to that
        // one bar. If barCount is 0, the last range is just its own bar.
        val ordered = c.tabSections.sortedBy { it.bar }
        ordered.mapIndexed { i, section ->
            val end = if (i + 1 < ordered.size) ordered[i + 1].bar - 1 else maxOf(section.bar, barCount - 1)
            section to (section.bar..maxOf(section.bar, end))
        }
    }
    // The player clock is mapped to a bar index, and distinctUntilChanged makes the UI recompose
    // only when the bar changes. Until the first value arrives it is null, and no row is
    // highlighted.
    val currentBar by remember(c) {
        c.player.clock.map { c.bar(it) }.distinctUntilChanged()
    }.collectAsState(null)
    SectionBlock(footer = "Click a section to go there. The loop button repeats it.") {
        ranges.forEachIndexed { index, (section, bars) ->
            val current = currentBar?.let { it in bars } ?: false
            // Played bars inside the range divided by the range length. The length is at least 1
            // because of the maxOf clamp, so this never divides by zero. For example, 4 played
            // bars in 8..15 gives 0.5.
            val fraction = bars.count { it in played }.toDouble() / (bars.last - bars.first + 1)
            SectionRow(
                onClick = { state.seekToBars(bars) },
                divider = index < ranges.lastIndex,
                padding = PaddingValues(start = 14.dp, top = 5.dp, end = 4.dp, bottom = 5.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        section.name,
                        style = if (current) Type.label.copy(color = theme.mark) else Type.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Bars are stored from 0 and shown from 1, so 8..15 reads "Bars 9–16".
                    Text(
                        if (bars.first == bars.last) "Bar ${bars.first + 1}" else "Bars ${bars.first + 1}–${bars.last + 1}",
                        style = Type.small,
                    )
                }
                ProgressRing(fraction, modifier = Modifier.size(16.dp))
                Text(
                    "${(fraction * 100).toInt()}%",
                    style = Type.time.copy(textAlign = TextAlign.End),
                    modifier = Modifier.widthIn(min = 30.dp),
                )
                ToolButton(
                    Icons.loop,
                    "Loop ${section.name}",
                    { state.seekToBars(bars); c.loop(bars) },
                    size = 28.dp,
                    iconSize = 17.dp,
                )
            }
        }
    }
}

@Composable
private fun TrackList(c: SongController) {
    val tracks = c.tab.tracks
    SectionBlock(footer = "The part the tab shows. The recording doesn't change.") {
        tracks.forEachIndexed { index, track ->
            SectionRow(
                onClick = { c.shownTrackId = track.id },
                divider = index < tracks.lastIndex,
                padding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // A blank name falls back to the 1-based track id, so id 0 becomes "Track 1".
                val name = track.name.ifBlank { "Track ${track.id + 1}" }
                Column(Modifier.weight(1f)) {
                    Text(name, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Tuning is shown only for non-percussion tracks that have one. The list is
                    // reversed before it is passed to tuningName.
                    if (!track.isPercussion && track.tuning.isNotEmpty()) {
                        Text(TabController.TrackInfo.tuningName(track.tuning.reversed()), style = Type.small, maxLines = 1)
                    }
                }
                if (track.id == c.shownTrackId) {
                    Icon(Icons.check, null, Modifier.size(16.dp), tint = theme.mark)
                }
            }
        }
    }
}

/** The confirm step before reverting the tab. */
@Composable
fun ConfirmRevert(state: DesktopState, c: SongController) {
    // While no revert is pending, nothing is composed.
    if (!c.confirmingRevert) return
    AlertDialog(
        onDismissRequest = { c.confirmingRevert = false },
        confirmButton = {
            TextButton(onClick = {
                c.confirmingRevert = false
                c.revertTab()
                if (state.mode == Mode.Fix) state.editor.setMode(true, null)
            }) { Text("Revert") }
        },
        dismissButton = {
            TextButton(onClick = { c.confirmingRevert = false }) { Text("Cancel") }
        },
        title = { Text("Revert the tab?") },
        text = { Text("Your edits to this tab will be lost.") },
        containerColor = theme.raised,
    )
}
