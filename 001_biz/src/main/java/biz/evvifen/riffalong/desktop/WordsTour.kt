package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.song.ChordsAndWords
import biz.evvifen.riffalong.tutorial.Tutorial

/** Words step. Words is in the same menu as Tab and Chords. It needs the singing: a song
 *  already separated into stems, with a vocals track, that isn't bundled with the tutorial. */
internal suspend fun TutorialRun.wordsTour() {
    // Only a song with ready stems, a vocals file on disk and not bundled qualifies. With none,
    // the whole step is skipped and only the short hold runs.
    val song = state.app.library.songs.value.firstOrNull {
        it.stemsReady && state.app.library.stemFiles(it)["vocals"]?.exists() == true
            && !Tutorial.isBundled(it.id)
    }
    val startedOn = state.songId
    // Start the song without any words it already has, so they are made again while shown.
    if (song != null) {
        state.app.words.remove(song)
        state.app.library.update(song.id) { it.copy(wordsRemoved = null) }
        Prefs.wordsAutomatic = ""
        state.open(song.id)
        hold(1500)

        // The song was opened just above, so a controller is expected; if it is still null this
        // throws.
        val songController = state.controller!!
        line("Words puts the chords over the lyrics, and lights up each word as it's sung. It's in the same menu as Tab and Chords.")
        click("contentMenu")
        hold(600)
        click("menu.Words")
        hold(800)
        awaitLine()
        line("Riffalong writes the words down itself, listening to the singing on its own. It happens on this computer, and the first song downloads a speech model.")
        moveTo("wordsNote")
        hold(800)
        awaitLine()
        // Answers the question directly, so the tour never waits for a click.
        songController.chords.answerWordsQuestion(true)
        line("Say yes once, and every song gets its words as it finishes getting ready.")
        // Wait up to two minutes for the words to be written.
        var waited = 0
        // 2400 polls of 50 ms make the 120 s. On timeout the step carries on, and the fix dialog
        // below is skipped because the words are still null.
        while (state.app.words.words.value[song.id] == null && waited++ < 2400) hold(50)
        hold(800)
        awaitLine()
        line("Click a word to play from there. Right-click a word to fix it, or to take it out. Your fixes stay with the song.")
        hold(2400)
        // Open the fix dialog on the first word to show it, then close it again.
        val words = state.app.words.words.value[song.id]
        words?.words?.firstOrNull()?.let {
            songController.chords.fixingWord = ChordsAndWords.WordFixTarget(it.start, it.text)
        }
        hold(1200)
        awaitLine()
        songController.chords.fixingWord = null
        line("To start over, or in another language, it's in the three dots.")
        click("tool.more")
        hold(1600)
        awaitLine()
        click("tool.more")
        // Tidy up: take the words away again and go back to the song we started on.
        songController.chords.removeWords()
        Prefs.wordsAutomatic = ""
        state.app.library.update(song.id) { it.copy(wordsRemoved = null) }
        songController.chords.show(SongContentMode.Tab)
        state.songId = startedOn
    }
    hold(300)
}
