/*
 * Ends a song session on dispose by releasing keep-awake, clearing the tab's selection and tricky
 * marks, and tearing the controller down.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.DisposableEffectResult

import biz.evvifen.riffalong.song.SongController

internal class SongSessionDisposable(
    private val state: DesktopState,
    private val controller: SongController,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the state only if it still holds this controller.
        if (state.controller === controller) state.controller = null
        KeepAwake.set(false)
        controller.tab.runScript("Guitaraoke.select(null); Guitaraoke.setTricky([])")
        controller.tearDown()
    }
}
