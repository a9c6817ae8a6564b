/*
 * A modal bottom sheet that lets the player jump to or loop a song section, or choose which track
 * the tab displays. Sections are sorted by starting bar and turned into inclusive, zero-based bar
 * ranges, recomputed only when the sections or bar count change. Each section row also shows what
 * share of its bars appears in playedBars. Page 0 lists sections and page 1 lists tracks. Every
 * row action calls its callback and then onDismiss, so the sheet closes after any choice.
 */
package biz.evvifen.riffalong.song

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import biz.evvifen.riffalong.tabs.TabController
import biz.evvifen.riffalong.tabs.TabSection
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.ui.SectionBlock
import biz.evvifen.riffalong.ui.SectionRow
import biz.evvifen.riffalong.ui.ProgressRing

private val spacing = Arrangement.spacedBy(8.dp)

/**
 * currentBar may be null, in which case no section is highlighted; shownTrack is matched against
 * track ids, not list positions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongNavigatorSheet(
    sections: List<TabSection>,
    barCount: Int,
    playedBars: Set<Int>,
    currentBar: Int?,
    tracks: List<TabController.TrackInfo>,
    shownTrack: Int,
    onShowTrack: (Int) -> Unit,
    onGo: (TabSection) -> Unit,
    onLoop: (IntRange) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet starts on the track page when there are no sections, because no switcher is drawn
    // then and the section page would be empty. This is only the initial value: the remembered
    // page is not reset when sections change later.
    var page by remember { mutableStateOf(if (sections.isEmpty()) 1 else 0) }
    // Each section runs up to the bar before the next one; the last runs to the end of the song.
    val rows = remember(sections, barCount) {
        // Sorting means the next section by bar follows each one, whatever order the caller
        // supplies.
        val sorted = sections.sortedBy { it.bar }
        sorted.mapIndexed { i, s ->
            val last = if (i + 1 < sorted.size) sorted[i + 1].bar - 1 else maxOf(s.bar, barCount - 1)
            // The maxOf clamp keeps every range at least one bar long, even when two sections
            // share a start bar or barCount is 0. This keeps the later division by the section
            // length away from zero.
            s to IntRange(s.bar, maxOf(s.bar, last))
        }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = theme.ground,
    ) {
        // The column scrolls so that long section or track lists still fit inside the sheet.
        Column(Modifier.navigationBarsPadding().verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no sections there is nothing to switch between, so a centred title takes
                // the switcher's place.
                if (sections.isEmpty()) {
                    Text(
                        "Tracks",
                        modifier = Modifier.weight(1f),
                        color = theme.ink,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // The weight lets the switcher share the row with the Done button, and the 260
                    // dp cap stops it stretching on wide screens.
                    SingleChoiceSegmentedButtonRow(Modifier.widthIn(max = 260.dp).weight(1f)) {
                        // The label index is used directly as the page number, so this order must
                        // stay Sections then Tracks to match the checks on page below.
                        listOf("Sections", "Tracks").forEachIndexed { i, label ->
                            SegmentedButton(
                                selected = page == i,
                                onClick = { page = i },
                                shape = SegmentedButtonDefaults.itemShape(i, 2),
                                colors = SegmentedButtonDefaults.colors(
                                    activeContainerColor = theme.raised,
                                    activeContentColor = theme.ink,
                                    activeBorderColor = theme.raised,
                                    inactiveContainerColor = theme.surface,
                                    inactiveContentColor = theme.muted,
                                    inactiveBorderColor = theme.raised,
                                ),
                                icon = {},
                            ) { Text(label) }
                        }
                    }
                }
                TextButton(onClick = onDismiss) { Text("Done") }
            }

            if (page == 0) {
                SectionBlock(
                    footer = "Tap a section to go there. The loop button repeats it.",
                ) {
                    rows.forEachIndexed { i, (section, bars) ->
                        val here = currentBar != null && currentBar in bars
                        val sectionBars = bars.last - bars.first + 1
                        // This counts how many of the section's bars have been played, as a
                        // fraction. For bars 8..15 with bars 8, 9 and 10 played, that is 3 / 8 =
                        // 0.375.
                        val learned = bars.count { it in playedBars }.toDouble() / sectionBars
                        SectionRow(
                            onClick = {
                                onGo(section)
                                onDismiss()
                            },
                            divider = i < rows.lastIndex,
                            padding = PaddingValues(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    section.name,
                                    color = if (here) theme.mark else theme.ink,
                                    fontWeight = if (here) FontWeight.SemiBold else FontWeight.Normal,
                                )
                                // Bars are stored zero-based but shown one-based, so the range
                                // 0..7 reads "Bars 1–8" and 4..4 reads "Bar 5".
                                Text(
                                    if (bars.first == bars.last) "Bar ${bars.first + 1}"
                                    else "Bars ${bars.first + 1}–${bars.last + 1}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = theme.muted,
                                )
                            }
                            // The fill shows how much of this section has been played.
                            ProgressRing(learned, Modifier.size(18.dp))
                            // Multiplying by 100 and truncating with toInt gives 0.375 as "37%".
                            // The minimum width keeps the percentages lined up from row to row.
                            Text(
                                "${(learned * 100).toInt()}%",
                                style = MaterialTheme.typography.bodySmall,
                                color = theme.muted,
                                textAlign = TextAlign.End,
                                modifier = Modifier.widthIn(min = 34.dp),
                            )
                            // The loop receives the same inclusive range that the label and
                            // progress were built from.
                            IconButton(onClick = {
                                onLoop(bars)
                                onDismiss()
                            }) {
                                Icon(
                                    Icons.Default.Repeat,
                                    contentDescription = "Loop ${section.name}",
                                    tint = theme.mark,
                                )
                            }
                        }
                    }
                }
            } else {
                SectionBlock(
                    footer = "The part the tab shows. The recording doesn't change.",
                ) {
                    // Choosing a track only changes what the tab shows, and the call passes the
                    // track's id.
                    tracks.forEachIndexed { i, track ->
                        SectionRow(
                            onClick = {
                                onShowTrack(track.id)
                                onDismiss()
                            },
                            divider = i < tracks.lastIndex,
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(track.name, color = theme.ink)
                                // The tuning line is skipped for percussion tracks and for tracks
                                // with an empty tuning. The tuning list is reversed before it is
                                // named.
                                if (!track.isPercussion && track.tuning.isNotEmpty()) {
                                    Text(
                                        TabController.TrackInfo.tuningName(track.tuning.reversed()),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = theme.muted,
                                    )
                                }
                            }
                            // The check mark marks the track whose id equals shownTrack.
                            if (track.id == shownTrack) {
                                Icon(Icons.Default.Check, contentDescription = null, tint = theme.mark)
                            }
                        }
                    }
                }
            }
            // This padded empty box leaves a little space below the last block.
            Box(Modifier.padding(8.dp))
        }
    }
}
