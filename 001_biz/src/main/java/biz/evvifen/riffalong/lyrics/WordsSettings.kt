package biz.evvifen.riffalong.lyrics

import biz.evvifen.riffalong.Prefs

/**
 * Settings for lyrics.
 */
object WordsSettings {

    /** Whether the answer to the opt-in question is "on". Check whether
     *  it was answered with [asked]. */
    val automatic: Boolean
        get() = Prefs.wordsAutomatic == "on"

    /** Has the user been asked the opt-in question yet? */
    val asked: Boolean
        get() = Prefs.wordsAutomatic.isNotEmpty()

    /** Show swear words? */
    val showSwearWords: Boolean
        get() = Prefs.showSwearWords

    const val SWEAR_WORDS_AGE = 13

    /**
     * For Prefs.wordsAutomatic, any non-empty value other than "on" means asked and answered off.
     */
    const val AUTOMATIC_KEY = "words.automatic"
    const val SWEAR_WORDS_KEY = "words.swearWords"
}
