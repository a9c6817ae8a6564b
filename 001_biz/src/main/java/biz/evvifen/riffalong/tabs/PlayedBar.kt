package biz.evvifen.riffalong.tabs

/** A played bar: its start and end times and the bar index. */
data class PlayedBar(val start: Double, val end: Double, val bar: Int)
