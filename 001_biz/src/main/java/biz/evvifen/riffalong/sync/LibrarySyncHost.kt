package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.library.StemCodec

/**
 * The platform half of [LibrarySync].
 */
interface LibrarySyncHost {
    /** The name of this platform. */
    val platform: String

    /** A human-readable name for this device. */
    val deviceName: String

    /** The creator recorded for songs added from this device. */
    val createdBy: String

    /** The codec used for stems. */
    val stems: StemCodec

    /** Whether the song [songId] may be replaced; always by default. */
    fun canReplace(songId: String): Boolean = true

    /** The account used by the debug sign-in check, or null; null by default. */
    val signInForCheck: String?
        get() = null
}
