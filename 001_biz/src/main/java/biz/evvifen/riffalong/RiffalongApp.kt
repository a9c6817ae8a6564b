package biz.evvifen.riffalong

import android.content.Context
import android.content.res.AssetManager
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.analysis.SongAnalyzer
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.catalog.ListeningTaste
import biz.evvifen.riffalong.catalog.SuggestedTabs
import biz.evvifen.riffalong.catalog.VideoCharts
import biz.evvifen.riffalong.desktop.DesktopSync
import biz.evvifen.riffalong.library.Backup
import biz.evvifen.riffalong.library.SongLibrary
import biz.evvifen.riffalong.lyrics.SongWordsStore
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.pro.SongQuota
import biz.evvifen.riffalong.separation.SongPreparer
import biz.evvifen.riffalong.sync.LibrarySync
import biz.evvifen.riffalong.theme.RiffTheme
import java.io.File

/**
 * The desktop application object that owns the shared services.
 *
 * [start] builds it before the window opens; constructing it registers it as [instance].
 * Where Android exchanges `Intent`s between activities, desktop sets the plain
 * [openSong] callback instead.
 */
class RiffalongApp(val context: Context) {

    /**
     * Opens a song from anywhere in the app; used by the library sync host.
     * Left unset it does nothing and returns null.
     */
    var openSong: () -> String? = { null }

    val library: SongLibrary
    val backup: Backup
    val preparer: SongPreparer
    val analyzer: SongAnalyzer
    val words: SongWordsStore
    val sync: LibrarySync

    init {
        // Assigned first so services initialised below can reach `instance`, though the properties
        // below are still unassigned then.
        instance = this
        RiffTheme.load(context)
        Prefs.init(context)
        ProStore.init(context)
        SongQuota.init(context)
        SuggestedTabs.init(context)
        ListeningTaste.init(context)
        VideoCharts.init(context)
        // Runs after ProStore.init because it reads ProStore.paid.
        Analytics.start(context, isPro = ProStore.paid)
        AccountStore.init(context)
        // Needs AccountStore initialised on the line above.
        ProStore.watchAccount()
        library = SongLibrary(context)
        backup = Backup(context, library)
        // Backup needs the library and the library needs the backup, so the link is closed after
        // both exist.
        library.backup = backup
        preparer = SongPreparer(context, library)
        // Takes the preparer, so it must be built after it.
        analyzer = SongAnalyzer(context, library, preparer)
        words = SongWordsStore(context, library)
        // The lambda reads openSong on each call, so a callback assigned after construction is
        // still used.
        sync = LibrarySync(context, library, DesktopSync { openSong() })
    }

    companion object {
        /**
         * Reading this before start throws UninitializedPropertyAccessException.
         */
        lateinit var instance: RiffalongApp
            private set

        fun start(): RiffalongApp {
            val root = appDataFolder()
            // `riffalong.assets` overrides the packaged application's resources directory.
            val assets = System.getProperty("riffalong.assets")
                ?: System.getProperty("compose.application.resources.dir")
                ?: "assets"
            // A relative path such as the "assets" default resolves against the working directory.
            val store = File(assets).canonicalFile
            root.mkdirs()
            val cache = File(root, "Cache").apply { mkdirs() }
            val context = Context(
                filesDir = root,
                cacheDir = cache,
                assets = AssetManager(store),
            )
            return RiffalongApp(context)
        }

        /**
         * Resolves the same folder as start, including the `riffalong.data` override.
         */
        fun dataFolder(): File = appDataFolder()

        /** `%AppData%/Riffalong` on Windows, `~/Library/Application Support/Riffalong Desktop` elsewhere. */
        private fun appDataFolder(): File {
            // The `riffalong.data` property takes precedence over the platform default.
            val override = System.getProperty("riffalong.data")
            if (override != null) return File(override)
            val windows = System.getenv("APPDATA")
            return if (windows != null) {
                File(windows, "Riffalong")
            } else {
                File(System.getProperty("user.home"), "Library/Application Support/Riffalong Desktop")
            }
        }
    }
}
