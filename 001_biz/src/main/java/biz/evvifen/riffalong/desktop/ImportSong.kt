package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongBundle

import java.io.File

/** Read a song bundle file into the library, reporting progress to the state. */
fun importSong(
    file: File,
    state: DesktopState,
): Song = SongBundle.import(
    bundle = file,
    library = state.app.library,
    workRoot = state.app.context.cacheDir,
    codec = DesktopStems,
    progress = { state.importing = it },
)
