package biz.evvifen.riffalong.tabs

/** A named section of the tab: its bar, name and tab time. */
data class TabSection(val bar: Int, val name: String, val tabTime: Double)
