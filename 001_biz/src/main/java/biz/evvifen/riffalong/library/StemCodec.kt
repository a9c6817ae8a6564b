package biz.evvifen.riffalong.library

import java.io.File

/**
 * Codec for stem audio files.
 */
interface StemCodec {

    /**
     * Encode [wav] into [m4a].
     */
    fun encode(wav: File, m4a: File)

    /**
     * Decode [m4a] to [wav].
     */
    fun decode(m4a: File, wav: File)

    /**
     * Decode a recording in [audio] to [wav].
     */
    fun decodeRecording(audio: File, wav: File)
}
