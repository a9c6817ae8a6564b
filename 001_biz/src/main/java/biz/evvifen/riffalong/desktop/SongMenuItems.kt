/*
 * Builds the context menu for one song row: "Edit Info…" sets the state's edited song, and
 * "Delete…" stores the song in the shared deleting holder.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState

import biz.evvifen.riffalong.library.Song

/** The context menu for [song]: Edit Info… and Delete…. */
internal class SongMenuItems(
    private val state: DesktopState,
    private val song: Song,
    private val deleting: MutableState<Song?>,
) : () -> List<ContextMenuItem> {
    /**
     * A new list is built on each call, and nothing changes until an item is chosen.
     */
    override fun invoke(): List<ContextMenuItem> = listOf(
        ContextMenuItem("Edit Info…", EditInfoAction(state, song)),
        ContextMenuItem("Delete…", DeleteSongAction(song, deleting)),
    )
}
