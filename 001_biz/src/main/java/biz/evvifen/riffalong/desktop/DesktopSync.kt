package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.BuildConfig
import biz.evvifen.riffalong.library.StemCodec
import biz.evvifen.riffalong.sync.LibrarySyncHost

import java.net.InetAddress

/** The desktop end of library sync. */
class DesktopSync(
    /** The id of the song open in this window. */
    private val openSong: () -> String?,
) : LibrarySyncHost {

    init {
        // Let JNA find native libraries on the same path as Java, unless it
        // already has its own.
        val bundled = System.getProperty("java.library.path")
        // Only fills a gap: an existing jna.library.path is kept, and nothing is set without
        // java.library.path.
        if (bundled != null && System.getProperty("jna.library.path") == null) {
            System.setProperty("jna.library.path", bundled)
        }
    }

    /**
     * With no song open every id can be replaced, since a song id is never null.
     */
    override fun canReplace(songId: String) = songId != openSong()

    /**
     * Worked out once. A failing host lookup falls through to the platform name, and
     * "studio.local" becomes "studio".
     */
    override val deviceName: String by lazy {
        // Prefer the Windows computer name, then the host name, then a
        // generic name for the platform.
        System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: runCatching { InetAddress.getLocalHost().hostName.removeSuffix(".local") }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
            ?: if (isMac) "Mac" else "PC"
    }

    override val platform: String
        get() = if (isMac) "macos" else "windows"

    override val createdBy: String
        get() = DesktopStems.createdBy

    override val stems: StemCodec = DesktopStems

    /** Debug builds can take a sync sign-in from the environment. */
    override val signInForCheck: String?
        get() = if (BuildConfig.DEBUG) System.getenv("RIFFALONG_SYNC_SIGN_IN") else null
}
