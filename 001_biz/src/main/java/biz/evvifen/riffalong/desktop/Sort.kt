package biz.evvifen.riffalong.desktop

/**
 * from() compares labels exactly, so renaming a label makes stored values fall back.
 */
internal enum class Sort(val label: String) {
  RecentlyAdded("Recently Added"),
  RecentlyPlayed("Recently Played"),
  Title("Title"),
  Artist("Artist"),
  NeedsPractice("Needs Practice"),
  ;

  companion object {
    /** Looks up a sort by its label, falling back to [RecentlyAdded]. */
    fun from(raw: String): Sort = entries.firstOrNull { it.label == raw } ?: RecentlyAdded
  }
}
