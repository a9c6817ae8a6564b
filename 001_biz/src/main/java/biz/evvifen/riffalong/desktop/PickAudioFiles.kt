package biz.evvifen.riffalong.desktop

import java.io.File

/** Asks the user for audio files through the state's file dialog. */
class PickAudioFiles(private val state: DesktopState) : () -> List<File> {
    /**
     * Calls the state's dialog afresh on every invoke; no earlier pick is kept.
     */
    override fun invoke(): List<File> = state.audioFileDialog()
}
