/*
 * Watches the preparer's decoded set and calls decodedReady on each emission that contains id.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.RiffalongApp
import biz.evvifen.riffalong.song.SongController

/**
 * Declared Nothing, so collection ends only by cancellation or an exception.
 */
internal suspend fun collectDecoded(app: RiffalongApp, id: String, c: SongController): Nothing =
    app.preparer.decoded.collect(DecodedCollector(id, c))
