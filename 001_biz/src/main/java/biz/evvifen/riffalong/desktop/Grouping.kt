package biz.evvifen.riffalong.desktop

/** How the library groups its rows. Unknown labels fall back to [Songs]. */
enum class Grouping(val label: String) {
    Songs("Songs"),
    Artists("Artists"),
    Albums("Albums"),
    Genres("Genres"),
    ;

    companion object {
        /**
         * Only an exact, case-sensitive label matches; anything else, empty included, yields
         * Songs.
         */
        fun from(raw: String): Grouping = entries.firstOrNull { it.label == raw } ?: Songs
    }
}
