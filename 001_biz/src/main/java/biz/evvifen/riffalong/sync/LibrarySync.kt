package biz.evvifen.riffalong.sync

import android.content.Context
import biz.evvifen.riffalong.BuildConfig
import biz.evvifen.riffalong.account.AccountStore
import biz.evvifen.riffalong.account.Api
import biz.evvifen.riffalong.analytics.Analytics
import biz.evvifen.riffalong.analytics.AnalyticsEvent
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.catalog.Catalog
import biz.evvifen.riffalong.library.Song
import biz.evvifen.riffalong.library.SongBundle
import biz.evvifen.riffalong.library.SongLibrary
import biz.evvifen.riffalong.security.SecureStore
import biz.evvifen.riffalong.sync.native_.SongEntry
import biz.evvifen.riffalong.sync.native_.SyncNode
import biz.evvifen.riffalong.sync.native_.generateSecretKey
import biz.evvifen.riffalong.sync.native_.hashFile
import biz.evvifen.riffalong.tutorial.Tutorial
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Syncs the library between the account's own devices: each pass joins the
 * network, registers this device and pulls what it lacks from the others.
 */
class LibrarySync(
  private val context: Context,
  private val library: SongLibrary,
  private val host: LibrarySyncHost,
) {
  /** What's coming over the wire right now, if anything. */
  data class Arriving(val from: String, val title: String, val fraction: Double)

  /** A device we sync with, as the server last listed it. */
  @Serializable
  data class Device(
    val node_id: String,
    val platform: String,
    val name: String,
  ) {
    /** The word for this device in sync messages; the device's name for other platforms. */
    val word: String get() = when (platform) {
      "macos" -> "Mac"
      "ios" -> "iPhone"
      "android" -> "Android"
      "windows" -> "PC"
      else -> name
    }
  }

  @Serializable
  private data class Listed(val devices: List<Device>)

  /**
   * Defaults let a state file missing a field still decode.
   */
  @Serializable
  private data class Saved(
    val hashes: Map<String, String> = emptyMap(),
    val known: Set<String> = emptySet(),
    val seenTabs: Map<String, Set<String>> = emptyMap(),
    val devices: Map<String, List<Device>> = emptyMap(),
  )

  private val _arriving = MutableStateFlow<Arriving?>(null)
  val arriving: StateFlow<Arriving?> = _arriving.asStateFlow()

  /** New songs arrived since [closeArrived], counted by device word. */
  private val _arrived = MutableStateFlow<Map<String, Int>>(emptyMap())
  val arrived: StateFlow<Map<String, Int>> = _arrived.asStateFlow()

  companion object {
    /** How the sync report reads, one line per device. */
    fun arrivedWords(arrived: Map<String, Int>): String =
      arrived.entries.sortedBy { it.key }.joinToString("\n") { (device, songs) ->
        "From your $device: $songs new song${if (songs == 1) "" else "s"}"
      }

    /**
     * The wait starts after a pass ends, so passes are pass time plus 30 seconds apart.
     */
    private const val EVERY = 30_000L
    private const val SECRET_KEY = "sync.secretKey"
    private val STAMP = DateTimeFormatter.ofPattern("HH:mm:ss")

    /**
     * The pure decision: should we bring this in? A song we already have
     * wants it only while it has no stems, or for a tab we haven't seen;
     * one we've never had wants it unless its id is known or its audio is
     * already here.
     */
    fun wants(
      entry: SongEntry,
      local: Song?,
      known: Set<String>,
      seen: Set<String>,
      localAudio: Set<String>,
    ): Boolean =
      if (local != null) {
        // For example, a local song without stems is wanted whatever its tab; with stems, an entry
        // with no tab hash is never wanted.
        if (!local.stemsReady) {
          true
        } else {
          entry.tabHash?.let { it !in seen } ?: false
        }
      } else {
        // An unseen id whose audio hash matches local audio is the same recording under another
        // id, so it isn't taken.
        entry.songId !in known && entry.audioHash !in localAudio
      }
  }

  /**
   * With SupervisorJob one failing child leaves the scope alive, so stop's hang-up can still
   * launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val secrets = SecureStore(context)
  private val stateFile = File(context.filesDir, "library-sync.json")
  private val log = File(context.filesDir, "sync-log.txt")
  private val provider = Provider(context, library, host) { note(it) }
  private val hashes = HashMap<String, String>()
  private val known = HashSet<String>()
  // Tab revisions already seen, per song, so a tab we've had isn't taken again.
  private val seenTabs = HashMap<String, MutableSet<String>>()
  private var lastDevices: Map<String, List<Device>> = emptyMap()
  private var localAudio: Set<String> = emptySet()
  private var loop: Job? = null
  private var stopping: Job? = null
  private var node: SyncNode? = null
  private var nodeAccount: String? = null
  private var registered = false

  /**
   * A missing or unreadable state file starts everything empty.
   */
  init {
    val saved = runCatching { Api.json.decodeFromString(Saved.serializer(), stateFile.readText()) }.getOrNull()
      ?: Saved()
    hashes.putAll(saved.hashes)
    known.addAll(saved.known)
    saved.seenTabs.forEach { (id, tabs) -> seenTabs[id] = tabs.toMutableSet() }
    lastDevices = saved.devices
  }

  /** Start looping, once any earlier stop has finished; the account is checked every pass. */
  fun start() {
    if (loop != null) return
    // Read before launching, so a start right after stop waits for that stop's hang-up and not a
    // later one.
    val previous = stopping
    loop = scope.launch {
      // The last stop's hang-up goes first, so this loop never touches the node before it.
      previous?.join()
      signInForCheck()
      while (isActive) {
        cycle()
        delay(EVERY)
      }
    }
  }

  /** Stop looping; the network is left once the running pass has ended. */
  fun stop() {
    val job = loop ?: return
    // Cleared before cancelling, so start() can launch a new loop at once; that loop joins the
    // pending stop first.
    loop = null
    job.cancel()
    stopping = scope.launch {
      job.join() // orders the hang-up after our pass
      leaveNetwork()
    }
  }

  /** Let the "From your X" line go once the operator has seen it. */
  fun closeArrived() { _arrived.value = emptyMap() }

  /** Sign-in hook: signs in with the host's check value, two parts split at ':', retrying until signed in. */
  internal suspend fun signInForCheck() {
    val credentials = host.signInForCheck?.split(":") ?: return
    if (credentials.size != 2) return
    while (!AccountStore.isSignedIn && currentCoroutineContext().isActive) {
      try {
        AccountStore.sendCode(credentials[0])
        AccountStore.verify(credentials[0], credentials[1])
        note("signed in as ${credentials[0]}")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        note("sign in failed: $e")
        delay(5_000)
      }
    }
  }

  /**
   * One pass: join the network, register ourselves, and take what we're
   * missing from every other device. Signed out, it leaves the network instead.
   */
  internal suspend fun cycle() {
    val token = AccountStore.sessionToken
    val account = AccountStore.account.value?.id
    if (token == null || account == null) {
      leaveNetwork()
      return
    }
    note("pass")
    try {
      val node = runningNode(account, token)

      refreshCatalog()

      val mine = node.nodeId()
      val devices = devices(account, token).filter { it.node_id != mine }
      provider.setAllowed(devices.map { it.node_id })
      note("devices: ${devices.map { "${it.word} ${it.node_id.take(8)}" }}")
      for (device in devices) {
        // Stop takes effect between devices, not only at the delay.
        currentCoroutineContext().ensureActive()
        take(device, node)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      note("pass failed: $e")
    }
  }

  /**
   * The account's devices as the server lists them, or as it last said
   * when the server doesn't answer.
   */
  private suspend fun devices(account: String, token: String): List<Device> {
    val fresh = try {
      Api.send("GET", "/v1/devices", token = token)
        .let { Api.json.decodeFromString(Listed.serializer(), it).devices }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      note("devices: the server didn't answer, so as it last said")
      // Another account's cached list isn't used; a new account with no answer gets an empty list.
      return lastDevices[account].orEmpty()
    }
    // Replaces the whole map, so only the latest account's list is kept for fallback.
    lastDevices = mapOf(account to fresh)
    save()
    return fresh
  }

  /**
   * Our node for [account], started when there is none or the account
   * changed, and registered with the server until that succeeds.
   */
  private suspend fun runningNode(account: String, token: String): SyncNode {
    val current = this.node
    val node = if (current != null && nodeAccount == account) {
      current
    } else {
      // A changed account drops the old node and its registration before a new node starts.
      leaveNetwork()
      SyncNode.start(secretKey(), provider).also {
        this.node = it
        nodeAccount = account
        registered = false
        note("on the network as ${it.nodeId()}")
      }
    }
    // Registration is retried each pass until it succeeds; a failure still returns the node so the
    // pass goes on.
    if (registered) return node
    val body = buildJsonObject {
      put("node_id", node.nodeId())
      put("platform", host.platform)
      put("name", host.deviceName)
    }
    try {
      Api.send("PUT", "/v1/devices", body, token)
      registered = true
      note("registered as ${host.deviceName}")
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      note("couldn't register yet: $e")
    }
    return node
  }

  /** Hang up the transport and forget the node; the hang-up itself isn't cancelled. */
  internal suspend fun leaveNetwork() {
    val node = this.node
    this.node = null
    nodeAccount = null
    registered = false
    _arriving.value = null
    // State is cleared before waiting, so nothing reuses the node while it shuts down.
    node?.let { withContext(NonCancellable) { it.shutdownAwait() } }
  }

  /* The node's key, kept in the secure store; a missing or malformed one is replaced. */
  private fun secretKey(): ByteArray {
    // Only a value that decodes to exactly 32 bytes is kept; anything else is replaced and stored.
    secrets.get(SECRET_KEY)?.let { encoded ->
      runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
        ?.takeIf { it.size == 32 }?.let { return it }
    }
    return generateSecretKey().also {
      secrets.set(SECRET_KEY, Base64.getEncoder().encodeToString(it))
    }
  }

  /**
   * Hash local audio and note tab revisions, then offer the stems-ready
   * songs to the provider. Videos and bundled tutorial songs are skipped.
   */
  private fun refreshCatalog() {
    val offered = mutableListOf<Provider.Offered>()
    val audio = HashSet<String>()
    for (song in library.songs.value) {
      if (song.isVideo) continue
      // Audio that can't be hashed skips the song entirely, leaving it out of known and
      // localAudio.
      val audioHash = hash(library.audioFile(song)) ?: continue
      audio.add(audioHash)
      val tabHash = library.tabFile(song)?.let(::hash)
      tabHash?.let { seenTabs.getOrPut(song.id) { HashSet() }.add(it) }
      // Every hashable local song is marked known and its tab seen, even one not offered below.
      known.add(song.id)
      if (!song.stemsReady || Tutorial.isBundled(song.id)) continue

      offered.add(
        Provider.Offered(
          SongEntry(song.id, song.title, song.artist, audioHash, tabHash),
          song,
        ),
      )
    }
    // Rebuilt each pass, so deleted audio drops out, while known keeps the ids.
    localAudio = audio
    provider.setOffered(offered)
    save()
  }

  private fun save() {
    // Written whole to a temp file, then moved over the state file, so a failed write leaves the
    // old state; failures are ignored and the state stays in memory.
    val text = Api.json.encodeToString(Saved.serializer(), Saved(hashes, known, seenTabs, lastDevices))
    val temp = File(stateFile.parentFile, "${stateFile.name}.tmp")
    runCatching {
      temp.writeText(text)
      Files.move(temp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /** Rehashed only when a file's name, size, stamp or folder changes. */
  private fun hash(file: File): String? {
    if (!file.isFile) return null
    // The key is name, size, modification stamp and folder joined by '|'; a failed hash isn't
    // cached and is tried again next time.
    val key = "${file.name}|${file.length()}|${file.lastModified()}|${file.parentFile?.name}"
    hashes[key]?.let { return it }
    val computed = runCatching { hashFile(file.path) }.getOrNull() ?: return null
    hashes[key] = computed
    return computed
  }

  private fun wants(entry: SongEntry): Boolean =
    wants(entry, library.song(entry.songId), known, seenTabs[entry.songId] ?: emptySet(), localAudio)

  /**
   * Bring in what another device has that we lack. Entries whose id isn't
   * a song id are never taken. Pulled one at a time; a song we already
   * have is taken only when the host [LibrarySyncHost.canReplace] it.
   */
  private suspend fun take(device: Device, node: SyncNode) {
    try {
      val entries = node.fetchCatalog(device.node_id)
      // The song id also names the inbox file in fetch, so only valid song ids get that far.
      val wanted = entries.filter { SongBundle.isSongId(it.songId) && wants(it) }
      val route = node.connectionKind(device.node_id) ?: "unknown"
      note("${device.word}: ${entries.size} songs, wants ${wanted.size}, over $route")
      for (entry in wanted) {
        currentCoroutineContext().ensureActive()
        // Checked at pull time, entry by entry, since the host's answer can change during a long
        // pass.
        if (library.song(entry.songId) != null && !host.canReplace(entry.songId)) continue
        fetch(entry, device, node)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      note("${device.word}: $e")
    }
  }

  /**
   * One pull: fetch the song's bundle from [device] into the inbox, showing
   * its progress in [arriving], then import it without being cancelled.
   */
  private suspend fun fetch(entry: SongEntry, device: Device, node: SyncNode) {
    val inbox = File(context.cacheDir, "SyncInbox").apply { mkdirs() }
    val dest = File(inbox, "${entry.songId}.riffalong")
    _arriving.value = Arriving(device.word, entry.title, 0.0)
    try {
      note("getting ${entry.title} from ${device.word}")
      val started = System.currentTimeMillis()
      // Only copies an existing status, so progress reported after the finally clears it can't
      // bring the status back.
      val progress = Progress { fraction ->
        _arriving.update { status ->
          status?.copy(fraction = fraction)
        }
      }
      node.fetchSong(device.node_id, entry.songId, dest.path, progress)
      // Whole megabytes by integer division: 2,500,000 bytes reads as 2 MB, under a million as 0.
      val megabytes = dest.length() / 1_000_000
      val seconds = (System.currentTimeMillis() - started) / 1000
      val route = node.connectionKind(device.node_id) ?: "unknown"
      note("arrived: $megabytes MB in $seconds s, over $route")
      // The import runs to the end even when stop() cancels the pass mid-pull, so the library
      // never holds half a bundle.
      withContext(NonCancellable) { bringIn(entry, device, dest) }
    } finally {
      _arriving.value = null
    }
  }

  /**
   * Import a fetched bundle and record what that adds to the library. Only
   * a song new to this library is counted in [arrived], reported to
   * analytics and prepared for the catalog. The bundle file is deleted
   * either way.
   */
  private fun bringIn(entry: SongEntry, device: Device, dest: File) {
    try {
      // Checked before import, because importing adds the song and would make every arrival look
      // like a replacement.
      val newSong = library.song(entry.songId) == null
      val song = SongBundle.import(dest, library, context.cacheDir, host.stems)
      entry.tabHash?.let { seenTabs.getOrPut(entry.songId) { HashSet() }.add(it) }
      known.add(entry.songId)
      // Added at once, so a later entry in this pass with the same audio under another id isn't
      // wanted.
      localAudio = localAudio + entry.audioHash
      save()
      if (newSong) {
        // Counted by device word, so two Macs add to one "Mac" entry: {"Mac": 2} becomes {"Mac":
        // 3}.
        _arrived.update { old -> old + (device.word to (old[device.word] ?: 0) + 1) }
        Analytics.capture(
          AnalyticsEvent.SongAdded,
          mapOf("source" to "device_sync"),
        )
        // A null from update skips catalog preparation.
        library.update(song.id) { it.copy(platform = device.platform) }?.let { marked ->
          // The song's runtime, read from its decoded audio; null when that can't be read.
          val durationSeconds = runCatching {
            WavFile.open(library.decodedFile(marked)).duration
          }.getOrNull()
          Catalog.songPrepared(marked, library.stemFiles(marked), durationSeconds)
        }
      }
      note("imported ${song.title}, ${if (song.stemsReady) "stems ready" else "no stems"}, tab: ${song.tabFileName != null}")
    } finally {
      // The bundle is deleted even when the import throws.
      dest.delete()
    }
  }

  /** One line of the record, to the console and to sync-log.txt; debug builds only. */
  private fun note(line: String) {
    // Release builds write nothing, to console or file.
    if (!BuildConfig.DEBUG) return
    println("SYNC $line")
    runCatching {
      log.appendText("${LocalTime.now().format(STAMP)} $line\n")
    }
  }
}
