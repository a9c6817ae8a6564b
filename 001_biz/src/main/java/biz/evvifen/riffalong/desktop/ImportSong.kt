package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongBundle

import java.io.File

/** Read a song bundle file into the library, reporting progress to the state. */
fun importSong(
    file: File,
    state: DesktopState,
): Song = SongBundle.import(
    file = file,
    library = state.app.library,
    cacheRoot = state.app.context.cacheDir,
    stems = DesktopStems,
    onProgress = { state.importing = it },
)
