/*
 * Overrides the chord label between start and end; ignored unless end exceeds start.
 */
package biz.evvifen.riffalong.core

import kotlinx.serialization.Serializable

@Serializable
data class ChordFix(val start: Double, val end: Double, val label: String)
