/*
 * Forwards each emitted instrument-and-style pair to the catalog, skipping any pair whose
 * instrument is empty.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.catalog.Catalog
import kotlinx.coroutines.flow.FlowCollector

internal object AccountSessionCollector : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (instrument, style) = value
        if (instrument.isNotEmpty()) {
            // An empty style is passed on as null.
            Catalog.profileChanged(instrument, style.ifEmpty { null })
        }
    }
}
