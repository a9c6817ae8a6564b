/*
 * Shows a sort button that opens a dropdown of sort modes and writes the chosen mode into the
 * shared `sort.by`, closing the menu after each choice. A reset item appears only while a
 * non-default order is active.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun SortMenu(sort: Sort) {
    // Remembered across recompositions; the menu is composed only while this is true.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        ToolButton(Icons.Sort, "Sort") { open.value = true }
        if (open.value)
            // Dismissing the menu only clears the open flag and leaves `sort.by` unchanged.
            DropMenu({ open.value = false }, 190.dp, scroll = true) {
                val sorts = listOf(
                    "Title" to PlaySort.TITLE, "Artist" to PlaySort.ARTIST,
                    "Album" to PlaySort.ALBUM, "Recently played" to PlaySort.RECENT,
                    "Marked" to PlaySort.MARKED,
                    "Chart position" to PlaySort.CHART,
                )
                // `DEFAULT` is not in this list, so under the default order no row is checked.
                sorts.forEach { (label, mode) ->
                    MenuItem(
                        if (mode == sort.by) {
                            {
                                Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                                    Icon(Icons.Check, null, Modifier.size(15.dp), tint = FgSubtle)
                                }
                            }
                        } else null,
                        label,
                    ) { sort.by = mode; open.value = false }
                }
                // If `sort.by` is `CHART`, the divider and reset item show; choosing reset sets
                // `DEFAULT` and hides them again.
                if (sort.by != PlaySort.DEFAULT) {
                    MenuDivider()
                    MenuItem(null, "Reset to default order") {
                        sort.by = PlaySort.DEFAULT; open.value = false
                    }
                }
            }
    }
}
