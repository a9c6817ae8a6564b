/*
 * Compose state, so composables reading start, perSecond or following in a shared instance
 * recompose when it changes.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared horizontal view of the timelines. */
internal class TimelineView {
    var start by mutableStateOf(0.0)
    var perSecond by mutableStateOf(120f)
    var following by mutableStateOf(true)
}
