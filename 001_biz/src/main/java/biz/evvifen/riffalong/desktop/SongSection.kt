package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song

private data class SongSection(val title: String?, val songs: List<Song>)
