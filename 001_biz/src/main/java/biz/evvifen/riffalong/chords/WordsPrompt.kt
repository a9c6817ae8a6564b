package biz.evvifen.riffalong.chords

/** Where the lyrics-transcription step stands. */
enum class WordsPrompt {
    Ask,
    Offer,
    NotReady,
    Running,
    Failed,
    NothingHeard,
}
