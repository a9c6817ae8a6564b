package biz.evvifen.riffalong.desktop

/** The audio lanes a waveform can be drawn from, with their display titles. */
enum class WaveSource(val title: String) {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries.
     */
    Mix("Whole song"),
    Guitar("Guitar"),
    Bass("Bass"),
    Drums("Drums"),
}
