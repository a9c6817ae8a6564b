package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.pro.SongQuota
import biz.evvifen.riffalong.sources.BuyOptions
import biz.evvifen.riffalong.sources.FoundSong
import biz.evvifen.riffalong.sources.ServerSearchProvider
import biz.evvifen.riffalong.sources.SongFinder
import biz.evvifen.riffalong.youtube.YouTubeLink
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Model of the add-song sheet. The pages stack like a mini-navigation on top of the sheet, and
 *  every add runs through `pick`: library songs open directly, other songs fetch their audio
 *  (a `file://` read, a server download) into a temporary folder before importing it. The quota
 *  gate comes first. */
class AddSongModel(
    val state: DesktopState,
    startOnSources: Boolean = false,
    /** When set, the added file is imported as an upgrade of this song. */
    val upgrading: Song? = null,
) {
    val finder = SongFinder(state.scope)
    private val computer = computerMusicSearch(state.app.context.filesDir)

    var query by mutableStateOf("")

    var pages by mutableStateOf(listOf(if (startOnSources) AddPage.Sources else AddPage.Search))

    /**
     * `pages` is never empty because `back` closes the sheet instead of dropping the last page.
     */
    val page: AddPage get() = pages.last()

    /** The song currently being fetched, by Found id. */
    var adding by mutableStateOf<String?>(null)
    /** 0..1 during server downloads. */
    var progress by mutableDoubleStateOf(0.0)
    var error by mutableStateOf<String?>(null)
    /** The purchase sheet's offer, null = closed. */
    var offer by mutableStateOf<BuyOptions.Offer?>(null)

    /** The highlighted match's id. By Found id, not index, so a result reordering doesn't move
     *  the highlight. */
    var chosen by mutableStateOf<String?>(null)

    /** Hides the sheet while the file picker is open. */
    var hidden by mutableStateOf(false)

    var videoDetails by mutableStateOf<YouTubeLink.Details?>(null)
    var videoError by mutableStateOf<String?>(null)

    /** The query parsed as a video link, disabled in upgrade mode. */
    val videoLink: YouTubeLink?
        get() {
            if (upgrading != null) return null
            return YouTubeLink.parse(query)
        }

    private var addJob: Job? = null
    private var videoJob: Job? = null

    fun push(page: AddPage) {
        pages = pages + page
    }

    fun back() {
        // Going back from the root page dismisses the sheet.
        if (pages.size > 1) pages = pages.dropLast(1) else close()
    }

    /** Cancels a running add, clears the search and dismisses the sheet. */
    fun close() {
        addJob?.cancel()
        // An empty query with no providers clears the results.
        finder.search("", emptyList())
        state.addingSong = null
    }

    /** Runs the query through the provider stack. Every search also clears the buy sheet's
     *  offer. */
    fun search() {
        offer = null
        // A video link replaces the search, so the results are cleared, and the link is read.
        val link = videoLink
        if (link != null) {
            finder.search("", emptyList())
            videoJob?.cancel()
            videoDetails = null
            videoError = null
            videoJob = state.scope.launch {
                try {
                    videoDetails = link.details()
                } catch (stopped: CancellationException) {
                    throw stopped
                } catch (e: Exception) {
                    videoError = e.message ?: "Couldn't read that link."
                }
            }
            return
        }
        val providers =
            // The library is skipped in upgrade mode.
            (if (upgrading == null) listOf(LibrarySongSearch(state.app.library.songs.value)) else emptyList()) +
                computer +
                state.sources.store.clients.map { ServerSearchProvider(it) }
        finder.search(query, providers)
    }

    /** The displayed matches in order, sections skipping their unavailable rows. */
    private fun results(): List<Pair<FoundSong, SongFinder.Section>> =
        finder.sections.value.flatMap { (it.songs.filter { song -> song.origin !is FoundSong.Origin.Unavailable }.map { song -> song to it }) }

    val chosenResult: Pair<FoundSong, SongFinder.Section>?
        get() {
            val results = results()
            // This falls back to the first displayed match when nothing is chosen or the chosen id
            // has disappeared.
            return results.firstOrNull { it.first.id == chosen } ?: results.firstOrNull()
        }

    /** Steps through the displayed matches, clamped at the ends. */
    fun moveChoice(by: Int) {
        val results = results()
        if (results.isEmpty()) return
        // When `chosen` is null or stale, `chosenResult` falls back to the first match, so the
        // index is 0. With three matches, moving by 1 selects the second, and moving by -1 stays
        // at the first.
        val index = results.indexOfFirst { it.first.id == chosenResult?.first?.id }
        chosen = results[(index + by).coerceIn(0, results.lastIndex)].first.id
    }

    fun addVideo() {
        val link = videoLink ?: return
        val details = videoDetails ?: return
        runCatching { state.app.library.addVideo(link, details) }
            .onSuccess { song ->
                Analytics.capture(AnalyticsEvent.SongAdded, mapOf("source" to "youtube_video", "plan" to ProStore.plan))
                close()
                state.open(song.id)
            }
            .onFailure { e ->
                Analytics.capture(AnalyticsEvent.SongAddFailed, mapOf("source" to "youtube_video"))
                error = e.message
            }
    }

    fun pickChosen() {
        if (videoLink != null) {
            addVideo()
            return
        }
        chosenResult?.let { (found, section) -> pick(found, section) }
    }

    fun pick(found: FoundSong, section: SongFinder.Section) {
        // Only one fetch runs at a time. Library picks never set `adding`, so they are blocked
        // only while a fetch is running.
        if (adding != null) return
        // Library songs are already imported and skip the quota check. Every other origin needs
        // room under the quota.
        if (found.origin !is FoundSong.Origin.Library && !SongQuota.canAdd) {
            state.askForPro()
            return
        }
        when (val origin = found.origin) {
            is FoundSong.Origin.Library -> {
                close()
                state.app.library.songs.value
                    .firstOrNull { it.id.equals(origin.id.toString(), ignoreCase = true) }
                    ?.let { state.open(it.id) }
            }

            is FoundSong.Origin.File ->
                fetch(found, "file") { directory ->
                    Triple(File(URI(origin.uri)), found.title, found.artist)
                }

            is FoundSong.Origin.Server -> {
                val store = state.sources.store
                // The section id is the account id as a string. If that account is gone, the pick
                // does nothing.
                val account = store.accounts.value.firstOrNull { it.id.toString() == section.id } ?: return
                val client = store.client(account) ?: return
                fetch(found, "server_${account.kind.rawValue}") { directory ->
                    val file = client.download(origin.track, directory) { fraction -> state.scope.launch { progress = fraction } }
                    Triple(file, origin.track.title, origin.track.artist)
                }
            }

            else -> {}
        }
    }

    /** Fetches into a temporary adding/<uuid> folder, imports the file, and removes the folder
     *  whatever happens. */
    private fun fetch(
        found: FoundSong,
        source: String,
        get: suspend (File) -> Triple<File, String, String?>,
    ) {
        // These are set before the coroutine starts, so a second `pick` in the same frame already
        // sees `adding` and returns.
        adding = found.id
        progress = 0.0
        error = null
        addJob =
            state.scope.launch {
                // A fresh UUID folder per add keeps one fetch's files separate from another's
                // leftovers.
                val directory = File(state.app.context.cacheDir, "adding/${UUID.randomUUID()}")
                try {
                    directory.mkdirs()
                    val (file, title, artist) = get(directory)
                    state.addFile(file, title, artist, source, upgrading)
                    close()
                } catch (stopped: CancellationException) {
                    // Cancellation is rethrown before the general catch below, so a cancelled add
                    // stops instead of being reported as a failed add.
                    throw stopped
                } catch (limit: OverSongLimit) {
                    // Over the song limit: no error is shown here.
                } catch (e: Exception) {
                    Analytics.capture(AnalyticsEvent.SongAddFailed, mapOf("source" to source))
                    // Exceptions without a message still get a visible error.
                    error = e.message ?: "Something went wrong."
                } finally {
                    // The finally block also runs on cancellation, so the temporary folder is
                    // removed and `adding` is cleared even when `close` cancels the job.
                    directory.deleteRecursively()
                    adding = null
                }
            }
    }

    fun importFile() {
        // The sheet steps aside first; a beat later the file dialog opens.
        hidden = true
        state.scope.launch {
            delay(60)
            val files = state.pickAudioFiles()
            if (files.isEmpty()) {
                hidden = false // Cancelled, give the sheet back.
            } else {
                close()
                // In upgrade mode, every picked file is passed the same `upgrading` song.
                files.forEach { state.add(it, upgrading) }
            }
        }
    }

    /** Reports the tapped store to analytics and opens the offer's link. */
    fun buy(offer: BuyOptions.Offer) {
        Analytics.capture(AnalyticsEvent.BuyTapped, mapOf("store" to offer.store.rawValue))
        state.openLink(offer.url.toString())
    }
}
