package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import biz.evvifen.riffalong.BuildConfig
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.RiffalongApp
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.library.lookUpMissingMetadata
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.tutorial.Tutorial
import java.awt.AWTEvent
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * The desktop program. Test hooks ride the command line:
 *
 * ```
 * --window-check <path>
 * --tutorials <path>
 * --shots <path>
 * -Driffalong.data=<folder>        point the whole library at test data
 * -Driffalong.prefs=<node>         point every setting at a throwaway node
 * ```
 */

// Starts the desktop environment, loads state and resources, then runs the event loop.
fun main(args: Array<String>) {
    // Dark title bar on the Mac.
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    // Popups in windows of their own (PopupLayers), so they show over the score's browser view.
    System.setProperty("compose.layers.type", "WINDOW")

    // On Windows, render with OpenGL unless a render API was already chosen.
    if (System.getProperty("os.name").startsWith("Windows") && System.getProperty("skiko.renderApi") == null) {
        // An explicit -Dskiko.renderApi still wins.
        System.setProperty("skiko.renderApi", "OPENGL")
    }
    // Debug only: an uncaught exception on any thread prints with its first stack frames.
    if (System.getProperty("riffalong.debug") != null) {
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            println("UNCAUGHT ${thread.name} ${error.javaClass.name}: ${error.message}")
            // Only the first 24 frames are printed.
            error.stackTrace.take(24).forEach { println("    at $it") }
        }
    }

    // Only arguments naming an existing file are kept; missing paths and folders are dropped.
    val opened = args.filterNot { it.startsWith("--") }.map(::File).filter(File::isFile)
    // A run against a test library never joins the running instance.
    val scripted = System.getProperty("riffalong.data") != null
    val lock = File(RiffalongApp.dataFolder(), "instance.lock")
    // A second launch hands its files to the running instance and exits.
    if (!scripted && SingleInstance.handOver(lock, opened)) exitProcess(0)

    val app = RiffalongApp.start()
    // Listening starts only after the app is up.
    if (!scripted) SingleInstance.listen(lock)
    PopupLayers.install()
    Chromium.start(chromiumFolder())

    val shotsIndex = args.indexOf("--shots")
    // Each flag must be followed by its path; a flag given last throws here.
    val shots = if (shotsIndex >= 0) File(args[shotsIndex + 1]) else null
    val tutorialsIndex = args.indexOf("--tutorials")
    val tutorials = if (tutorialsIndex >= 0) File(args[tutorialsIndex + 1]) else null
    val windowCheckIndex = args.indexOf("--window-check")
    val windowCheck = if (windowCheckIndex >= 0) File(args[windowCheckIndex + 1]) else null

    // Both run against a test library, never the real one.
    require(shots == null && tutorials == null || System.getProperty("riffalong.data") != null) {
        "--shots and --tutorials need a test library: -Driffalong.data=<folder> -Driffalong.prefs=<node>"
    }

    Probe.on = shots != null || tutorials != null

    // window-check also holds Pro, though it does not require a test library.
    if (shots != null || tutorials != null || windowCheck != null) ProStore.holdForTests(true)

    application(exitProcessOnExit = false) {
        val scope = rememberCoroutineScope()
        val state = remember { DesktopState(app, scope).also { it.lookUpOffer = ::lookUpOffer } }
        val windowState = rememberWindowState(placement = WindowPlacement.Floating, size = DpSize(1440.dp, 900.dp))
        var ready by remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            Tutorial.addSongsIfNeeded(app.context, app.library)
            app.preparer.resumePending()
            // Prefers the first song with a tab file, then any first song; an empty library leaves
            // no song selected.
            state.songId = app.library.songs.value.firstOrNull { it.tabFileName != null }?.id
                ?: app.library.songs.value.firstOrNull()?.id
            // Shots, Tutorials and WindowCheck wait on this flag, so they start only after the
            // demo songs are added and a song is picked.
            ready = true

            // Files handed over by a second launch.
            SingleInstance.onFiles = { files -> SwingUtilities.invokeLater { state.openFromOutside(files) } }

            // Files the OS opens with the app arrive as an event, also while it is already running.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop()
                    .isSupported(Desktop.Action.APP_OPEN_FILE)
            ) {
                Desktop.getDesktop().setOpenFileHandler { event ->
                    SwingUtilities.invokeLater { state.openFromOutside(event.files) }
                }
            }
            // Runs after the default song is picked.
            if (opened.isNotEmpty()) state.openFromOutside(opened) // a file named on the command line

            if (!BuildConfig.DEBUG) state.update = Updates.check()
            // Scripted runs stop here, before sync, the sign-in and instrument prompts and the
            // metadata lookup, so none of them show up in a test run.
            if (shots != null || tutorials != null || windowCheck != null) return@LaunchedEffect
            app.openSong = { state.songId }
            app.sync.start()
            // In debug builds, setting RIFFALONG_SYNC_SIGN_IN suppresses the sign-in prompt at
            // launch.
            if (!AccountStore.isSignedIn && !AccountStore.skippedSignIn.value &&
                (!BuildConfig.DEBUG || System.getenv("RIFFALONG_SYNC_SIGN_IN") == null)
            ) {
                state.signingInAtLaunch = true
                state.signingIn = true
            }
            if (Prefs.instrument.isEmpty()) state.askingInstrument = true
            // A failing metadata lookup is dropped without affecting startup.
            runCatching { app.library.lookUpMissingMetadata() }
        }

        Window(
            onCloseRequest = { quit(state) },
            title = "Riffalong",
            state = windowState,
            onPreviewKeyEvent = { event ->
                if (event.type != KeyEventType.KeyDown) return@Window false
                val key = awtKey(event) ?: return@Window false
                // While the search field has focus, only Escape goes on to the commands.
                if (state.searchFocused && key != "Escape") return@Window false
                val mod = event.isMetaPressed || event.isCtrlPressed
                if (state.command(key, mod, event.isShiftPressed, event.isAltPressed)) return@Window true
                if (state.mode == Mode.Fix) {
                    // On Mac, ctrl without cmd is passed to the editor on its own.
                    val macCtrl = event.isCtrlPressed && !event.isMetaPressed && isMac
                    // In Fix mode every key-down not taken by a command is consumed here and never
                    // reaches the focused component.
                    state.editor.key(key, mod, event.isShiftPressed, event.isAltPressed, macCtrl)
                    return@Window true
                }
                false
            },
        ) {
            LaunchedEffect(Unit) {
                state.window = window
                window.minimumSize = Dimension(960, 620)

                // Each size needs icons/<n>.png on the classpath; a missing one makes ImageIO.read
                // throw.
                window.iconImages = listOf(16, 24, 32, 48, 256).map {
                    ImageIO.read(Thread.currentThread().contextClassLoader.getResource("icons/$it.png"))
                }
                WindowsChrome.apply(window)

                // Recheck Pro whenever the window gains focus.
                window.addWindowFocusListener(object : WindowAdapter() {
                    override fun windowGainedFocus(e: WindowEvent) = ProStore.checkIfStale()
                })

                // A mouse press anywhere releases the score's focus.
                Toolkit.getDefaultToolkit().addAWTEventListener({ event ->
                    if (event.id == MouseEvent.MOUSE_PRESSED) ScoreView.current?.releaseFocus()
                }, AWTEvent.MOUSE_EVENT_MASK)

                window.dropTarget = object : DropTarget() {
                    override fun drop(event: DropTargetDropEvent) {
                        // AWT requires the drop to be accepted before the transfer data is read.
                        event.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY)
                        // A drop that is not a file list, or that fails to read, becomes an empty
                        // list instead of an exception.
                        val files = runCatching {
                            @Suppress("UNCHECKED_CAST")
                            event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                        }.getOrDefault(emptyList())
                        state.drop(files)
                        // The drop is reported complete even when no files were read.
                        event.dropComplete(true)
                    }
                }
            }
            NativeMenus(state)
            DesktopTheme {
                AccountSession(state)
                SongSession(state)
                AppContent(state)
                if (shots != null && ready) Shots(state, shots)
                if (tutorials != null && ready) Tutorials(state, tutorials)
                if (windowCheck != null && ready) WindowCheck(state, windowCheck)
            }
        }
        // The tab browser in its own window, while it is open.
        state.tabBrowser?.let { browsing -> state.controller?.let { controller ->
            TabBrowserWindow(state, controller, browsing)
        } }
    }

    // Closing the window halts inside quit, so this line runs only when the application block
    // returns some other way.
    exitProcess(0)
}

/**
 * Chromium's folder, created if missing: under LOCALAPPDATA when that is set, the user's
 * Library caches otherwise.
 */
private fun chromiumFolder(): File {
    // A set LOCALAPPDATA picks the Windows location; otherwise the Mac caches path under the home
    // folder is used.
    val folder = System.getenv("LOCALAPPDATA")?.let { File(it, "Riffalong") }
        ?: File(System.getProperty("user.home"), "Library/Caches/riffalong-desktop")
    // The result of mkdirs is not checked.
    return folder.apply { mkdirs() }
}

private fun quit(state: DesktopState) {
    state.controller?.tearDown()
    state.controller = null
    Analytics.flush() // before the JVM dies
    // Chromium's shutdown may fail; the process halts either way.
    runCatching { Chromium.shutDown() }
    // halt skips shutdown hooks and finalizers, which is why the controller teardown and analytics
    // flush run first.
    Runtime.getRuntime().halt(0)
}
