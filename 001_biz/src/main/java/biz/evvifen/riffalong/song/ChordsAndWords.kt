package biz.evvifen.riffalong.song

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.RiffalongApp
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.catalog.EditSharing
import biz.evvifen.riffalong.chords.ChordFixTarget
import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.chords.WordsPrompt
import biz.evvifen.riffalong.core.ChordChart
import biz.evvifen.riffalong.core.ChordFix
import biz.evvifen.riffalong.core.ChordLabel
import biz.evvifen.riffalong.core.ChordSheet
import biz.evvifen.riffalong.core.CommunityEdits
import biz.evvifen.riffalong.core.SharedEdit
import biz.evvifen.riffalong.core.SongAnalysis
import biz.evvifen.riffalong.core.SongWords
import biz.evvifen.riffalong.core.WordFix
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.lyrics.SongWordsStore
import biz.evvifen.riffalong.lyrics.WordsSettings

import java.util.Locale

/** The chords and words of the open song, the ways of showing them beside the tab, and the fixes to
 *  them: your own and the ones other listeners shared. */
class ChordsAndWords(
  private val controller: SongController,
) {
  private val app = RiffalongApp.instance

  private val song: Song
    get() = controller.song

  // MARK: What's shown

  var mode by mutableStateOf(SongContentMode.Tab)
    private set

  // MARK: Fixing chords

  /** The chord being corrected, if the sheet is open on one. */
  var fixingChord by mutableStateOf<ChordFixTarget?>(null)

  /** What the song had before, one step back at a time. */
  private val chordFixUndo = mutableStateListOf<List<ChordFix>?>()

  /** Fixes other listeners shared for this song. */
  var communityEdits by mutableStateOf<List<SharedEdit>>(emptyList())
    private set

  /** Whether the one-time question about sharing your fixes should be up. */
  var askingToShare by mutableStateOf(false)

  // MARK: Words

  /** The languages the words can be written in, fetched when a song opens. */
  var wordLanguages by mutableStateOf<List<Locale>>(emptyList())
    private set

  var fixingWord by mutableStateOf<WordFixTarget?>(null)

  private val wordFixUndo = mutableStateListOf<List<WordFix>?>()

  // MARK: Deriving

  val canUndoChordFix: Boolean
    get() = !chordFixUndo.isEmpty()

  private val store: SongWordsStore
    get() = app.words

  /** Chords are shown for songs that aren't videos and have an audio file. */
  val showsChords: Boolean
    get() = !song.isVideo && song.audioFileName.isNotEmpty()

  /** The views to pick from: the words view only when there are languages to write them in. */
  val modes: List<SongContentMode>
    get() = if (wordLanguages.isEmpty()) {
      // SongContentMode.entries includes the words view, so it is offered only once languages
      // exist.
      listOf(SongContentMode.Tab, SongContentMode.Chords)
    } else {
      SongContentMode.entries
    }

  val canUndoWordFix: Boolean
    get() = !wordFixUndo.isEmpty()

  // MARK: Opening and switching

  /** What to show when a song opens: wherever you last looked, falling back to the tab when there is
   *  one and the chords when there isn't. */
  suspend fun opened() {
    // A view saved earlier wins; with none saved, songs without a tab open on the chords and the
    // rest on the tab.
    mode = song.lastView ?: if (song.tabFileName == null) SongContentMode.Chords else SongContentMode.Tab
    // A saved words view falls back to the chords when words can't be written on this device,
    // since the words view would have nothing behind it.
    if (mode == SongContentMode.Words && !store.isSupported()) {
      mode = SongContentMode.Chords
    }
    controller.tab.setScale(Prefs.tabSize)
    // This song's the one it wants, ahead of any queue of library songs behind it.
    app.analyzer.prioritize(song.id)
    store.prioritize(song.id)
    // Languages are fetched once per instance and never when words are unsupported; an empty
    // answer leaves the list empty, so the next opening asks again.
    if (store.isSupported() && wordLanguages.isEmpty()) {
      wordLanguages = store.languages()
    }
  }

  fun tabAttached() = show(SongContentMode.Tab)

  /** Shows another view, logs it, and saves it as the one to open next time. */
  fun show(new: SongContentMode) {
    // Choosing the view already shown logs nothing and saves nothing.
    if (new == this.mode) return
    this.mode = new
    Analytics.capture(AnalyticsEvent.SongViewChanged, mapOf(
      "view" to new.name.lowercase(),
      "has_tab" to (song.tabFileName != null),
    ))
    // The record is written only when the saved view differs.
    if (song.lastView != new) update { it.copy(lastView = new) }
  }

  /** Change the record, keep the open song in step with it. */
  private fun update(change: (Song) -> Song) {
    val updated = app.library.update(song.id, change)
    // When the library returns null, the open song keeps its old value.
    if (updated != null) controller.song = updated
  }

  // MARK: What the chords say

  /** What the sheet draws its chords from: the analysis with the community's chord fixes and then
   *  your own applied, so your latest correction of a chord is the one that stays. */
  fun chart(analysis: SongAnalysis?, words: SongWords?): ChordChart? {
    if (analysis == null || analysis.beats.isEmpty()) return null
    val edits = community(words)
    return ChordChart(analysis, edits.chordFixes + (song.chordFixes ?: emptyList()))
  }

  /** The shared fixes as edits against these words, or none when nothing was shared. */
  fun community(words: SongWords?): CommunityEdits =
    if (communityEdits.isEmpty()) CommunityEdits.none else CommunityEdits(communityEdits, words)

  /** Go to a chord sounding in the song, when there's audio to play. */
  fun seekToChord(time: Double) {
    if (controller.hasAudio) controller.player.seek(time)
  }

  // MARK: Fixing the chords

  /** Open the fixer on the chord of a beat, over the span that chord lasts. */
  fun fixChord(beat: Int, chart: ChordChart) {
    val span = chart.span(beat)
    // The beat must index into chart.beats.
    val beatChord = chart.beats[beat]
    fixingChord = ChordFixTarget(span.start, span.end, beatChord.chord, chart.key)
  }

  fun saveChordFix(label: ChordLabel, target: ChordFixTarget) {
    // The previous list is pushed even when it is null, so undoing the first fix goes back to no
    // fixes at all rather than an empty list.
    chordFixUndo.add(song.chordFixes)
    update {
      it.copy(chordFixes = (it.chordFixes ?: emptyList()) + ChordFix(target.start, target.end, label.harte))
    }
    Analytics.capture(AnalyticsEvent.ChordFixed, mapOf(
      "from" to target.detected.harte,
      "to" to label.harte,
      "seconds" to target.end - target.start,
      "has_tab" to (song.tabFileName != null),
      "view" to mode.name.lowercase(),
    ))
    askToShareIfNeeded()
  }

  fun undoChordFix() {
    if (chordFixUndo.isEmpty()) return
    val previous = chordFixUndo.removeAt(chordFixUndo.lastIndex)
    update { it.copy(chordFixes = previous) }
  }

  fun undoAllChordFixes() {
    // Pushing the current list first lets a single undo bring every fix back at once.
    chordFixUndo.add(song.chordFixes)
    update { it.copy(chordFixes = null) }
  }

  // MARK: Community edits

  /** What the community set was fetched for: the sharing setting, the first beat, the track's
   *  length and whether you're signed in. */
  fun sharedEditsKey(analysis: SongAnalysis?, duration: Double): String =
    "${Prefs.sharedEdits}|${analysis?.beats?.firstOrNull() ?: -1}|$duration|${AccountStore.sessionToken != null}"

  /** What your own part of the set was last drawn from: the chord and word fixes and how many words
   *  were heard. */
  fun ownEditsKey(words: SongWords?): String =
    "${song.chordFixes}|${song.wordFixes}|${words?.words?.size ?: -1}"

  /** Fetch the fixes others shared for this song, or clear them when sharing is off. */
  suspend fun fetchCommunityEdits(analysis: SongAnalysis?) {
    if (!EditSharing.on) {
      communityEdits = emptyList()
      return
    }
    communityEdits = EditSharing.community(song, analysis, duration)
    if (communityEdits.isNotEmpty()) {
      Analytics.capture(AnalyticsEvent.SharedEditsApplied, mapOf("edits" to communityEdits.size))
    }
  }

  fun uploadEdits(analysis: SongAnalysis?, words: SongWords?) {
    EditSharing.upload(song, analysis, words, duration)
  }

  /** The track's length, or null while it isn't known. */
  private val duration: Double?
    get() = controller.player.duration.value.takeIf { it > 0 }

  fun answerSharing(yes: Boolean, analysis: SongAnalysis?, words: SongWords?) {
    askingToShare = false
    Prefs.sharedEdits = if (yes) "on" else "off"
    Analytics.capture(AnalyticsEvent.SharedEditsAnswered, mapOf("yes" to yes, "where" to "first_fix"))
    if (yes) uploadEdits(analysis, words)
  }

  /** After a fix, ask about sharing if it hasn't been asked yet and sharing is available. */
  private fun askToShareIfNeeded() {
    // Once set, the question stays up until it is answered.
    if (EditSharing.asked || !EditSharing.available) return
    askingToShare = true
  }

  // MARK: The words

  /** What the sheet draws its words from: the chart with the heard words laid on it, the community's
   *  word fixes and then yours applied. */
  fun sheet(chart: ChordChart, heard: SongWords?): ChordSheet? {
    if (heard == null || heard.words.isEmpty()) return null
    val edits = community(heard)
    // Words the community changed are shown with no confidence.
    val revealed = heard.revealing(Prefs.showSwearWords)
    val heardClean = revealed.copy(
      words = revealed.words.map { word ->
        if (word.start in edits.changedWords) word.copy(confidence = 0.0) else word
      },
    )
    return ChordSheet(chart, heardClean.applying(edits.wordFixes + (song.wordFixes ?: emptyList())))
  }

  /** What the words section says or asks, from the writing's status and what was heard. */
  fun wordsPrompt(status: SongWordsStore.Status?, heard: SongWords?): WordsPrompt {
    // The order matters: a running job wins over everything, and a finished job that heard nothing
    // reads as nothing heard even if it also failed. A null heard list passes through to the later
    // checks.
    if (status == SongWordsStore.Status.Running) return WordsPrompt.Running
    if (heard?.words?.isEmpty() == true) return WordsPrompt.NothingHeard
    if (status == SongWordsStore.Status.Failed) return WordsPrompt.Failed
    if (!song.stemsReady) return WordsPrompt.NotReady
    return when {
      !WordsSettings.asked -> WordsPrompt.Ask
      // With automatic writing on, the prompt reads as running before any job has started, unless
      // the words were removed; a null removal flag counts as not removed.
      WordsSettings.automatic && song.wordsRemoved != true -> WordsPrompt.Running
      else -> WordsPrompt.Offer
    }
  }

  fun answerWordsQuestion(yes: Boolean) {
    Prefs.wordsAutomatic = if (yes) "on" else "off"
    Analytics.capture(AnalyticsEvent.WordsAutomaticAnswered, mapOf("yes" to yes))
    store.settingsChanged()
    // This comes after the settings change, so the open song goes first in whatever the store now
    // queues.
    store.prioritize(song.id)
  }

  /** Write the words in the given language, switching to the words view and clearing the undo steps. */
  fun writeWords(locale: Locale) {
    show(SongContentMode.Words)
    // The undo steps start over for the new words.
    wordFixUndo.clear()
    store.transcribe(song, locale)
  }

  /** Remove the song's written words. */
  fun removeWords() {
    store.remove(song)
  }

  // MARK: Keeping the words honest

  /** Open the fixer on a heard word. */
  fun fixWord(index: Int, sheet: ChordSheet) {
    val word = sheet.words[index]
    fixingWord = WordFixTarget(word.start, word.text)
  }

  fun saveWordFix(target: WordFixTarget, typed: String) {
    // The fixer closes even when nothing changes.
    fixingWord = null
    val text = typed.trim()
    // A trimmed text equal to what was heard adds no fix, no undo step and no event. An empty text
    // is kept as a fix that removes the word.
    if (text == target.heard) return
    wordFixUndo.add(song.wordFixes)
    update {
      it.copy(wordFixes = (it.wordFixes ?: emptyList()) + WordFix(target.start, text))
    }
    Analytics.capture(AnalyticsEvent.WordFixed, mapOf(
      "removed" to text.isEmpty(),
      "view" to mode.name.lowercase(),
    ))
    askToShareIfNeeded()
  }

  fun undoWordFix() {
    if (wordFixUndo.isEmpty()) return
    val previous = wordFixUndo.removeAt(wordFixUndo.lastIndex)
    update { it.copy(wordFixes = previous) }
  }

  data class WordFixTarget(val start: Double, val heard: String)
}
