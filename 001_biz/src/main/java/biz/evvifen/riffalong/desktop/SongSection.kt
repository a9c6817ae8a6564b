/*
 * Pairs an optional title with the list of songs grouped under it.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song

internal data class SongSection(val title: String?, val songs: List<Song>)
