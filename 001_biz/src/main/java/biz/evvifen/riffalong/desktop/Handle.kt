package biz.evvifen.riffalong.desktop

/**
 * A position handle at [tabTime], optionally tied to a [bar], which may be [pinned].
 */
internal data class Handle(val tabTime: Double, val bar: Int?, val pinned: Boolean)
