/*
 * Holds a song, the desktop state, a dismiss callback and four text states, and exposes them as
 * one no-argument function value where a () -> Unit is expected.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.MutableState
import biz.evvifen.riffalong.library.Song

/** Reference to EditInfoSheet's `save`, bound to the sheet's state and fields. */
internal class EditInfoSaveAction(
    private val state: DesktopState,
    private val song: Song,
    private val onDismiss: () -> Unit,
    private val title: MutableState<String>,
    private val artist: MutableState<String>,
    private val album: MutableState<String>,
    private val genre: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the MutableState objects themselves rather than copies of their text, so save
     * receives the same field states that the sheet edits.
     */
    override fun invoke() = save(
        state,
        song,
        onDismiss,
        title,
        artist,
        album,
        genre,
        )
}
