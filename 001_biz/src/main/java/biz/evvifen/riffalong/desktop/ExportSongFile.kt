package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongBundle

import java.io.File

/** Write the song to the file the user chose, reporting progress to the state. */
fun exportSongFile(
    song: Song,
    state: DesktopState,
    destination: File,
) = SongBundle.write(
    song = song,
    library = state.app.library,
    destination = destination,
    codec = DesktopStems,
    createdBy = DesktopStems.createdBy,
    progress = { state.exporting = it },
)
