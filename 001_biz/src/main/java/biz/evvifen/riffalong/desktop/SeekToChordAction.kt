/*
 * Exposes ChordsAndWords.seekToChord as a one-argument function object, passing each given time
 * straight through.
 */
package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.song.ChordsAndWords

internal class SeekToChordAction(private val receiver: ChordsAndWords) : (kotlin.Double) -> kotlin.Unit {
    override fun invoke(time: kotlin.Double) {
        receiver.seekToChord(time)
    }
}
