package biz.evvifen.riffalong.sources

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * Runs song searches against the given [SongSearchProvider]s and collects their results
 * into the observable state, one section per provider.
 *
 * A **generation** counter tags every search run: when a run is superseded by a newer one,
 * its late results are dropped rather than merged. Starting a new search also cancels the
 * previous run. Provider calls run on [searchContext].
 *
 * The state is observable ([sections], [query], [isSearching] and [foundNothing]).
 */
class SongFinder(
  private val scope: CoroutineScope,
  // Context the provider calls run on.
  private val searchContext: CoroutineContext = Dispatchers.IO,
) {
  data class Section(
    val id: String,
    val name: String,
    val symbol: String,
    val state: State,
  ) {
    /**
     * Empty while searching or failed, not only when nothing was found.
     */
    val songs: List<FoundSong>
  get() = (state as? State.Done)?.songs.orEmpty()

    sealed interface State {
      data object Searching : State
      data class Done(val songs: List<FoundSong>) : State
      data class Failed(val message: String) : State
    }
  }

  /**
   * Guards generation, current and the read-modify-write of _sections, so two providers finishing
   * at once can't overwrite each other's update.
   */
  private val lock = Any()
  private var generation = 0L
  private var current: Job? = null

  private val _sections = MutableStateFlow<List<Section>>(emptyList())
  private val _query = MutableStateFlow("")
  private val _isSearching = MutableStateFlow(false)
  private val _foundNothing = MutableStateFlow(false)

  val sections: StateFlow<List<Section>> = _sections.asStateFlow()
  val query: StateFlow<String> = _query.asStateFlow()
  val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
  val foundNothing: StateFlow<Boolean> = _foundNothing.asStateFlow()

  /**
   * Kicks off a new search, cancelling any previous one, and returns the [Job] that settles it.
   * When [text] is blank the results are cleared and the returned [Job] is already complete.
   */
  fun search(text: String, providers: List<SongSearchProvider>): Job =
    synchronized(lock) {
      // A whitespace-only query counts as blank, and the trimmed text is what gets published as
      // the query.
      val clean = text.trim()
      current?.cancel()
      // Bumped under the lock before publishing, because cancel is cooperative: a child already
      // past its provider call still reaches finish, and this mismatch is what drops it.
      generation++
      val mine = generation
      publish(
        clean,
        if (clean.isEmpty()) {
          emptyList()
        } else {
          providers.map { Section(it.id, it.name, it.symbol, Section.State.Searching) }
        },
      )

      if (clean.isEmpty()) {
        // An already-completed Job lets callers join or await a blank search the same way as a
        // real one.
        Job().apply { complete() }
      } else {
        // One child per provider under a shared job, so a newer search cancels every in-flight one.
        scope
          .launch {
            providers.forEach { provider ->
              launch {
                val state =
                  try {
                    Section.State.Done(withContext(searchContext) { provider.search(clean) })
                  } catch (e: CancellationException) {
                    // Rethrows if this search itself was cancelled; otherwise the provider failed.
                    ensureActive()
                    Section.State.Failed(e.message ?: "Couldn't search ${provider.name}.")
                  } catch (e: Exception) {
                    Section.State.Failed(e.message ?: "Couldn't search ${provider.name}.")
                  }
                finish(mine, provider.id, state)
              }
            }
          }
          .also { current = it }
      }
    }

  // Guarded against the run being superseded: without the generation check a late completion
  // could merge stale results into a newer list.
  private fun finish(mine: Long, id: String, state: Section.State) {
    synchronized(lock) {
      if (mine != generation) return
      val existing = _sections.value
      val index = existing.indexOfFirst { it.id == id }
      if (index < 0) return
      val query = _query.value
      val updated = existing.toMutableList()
      updated[index] = updated[index].copy(state = state)
      publish(query, updated)
    }
  }

  private fun publish(query: String, sections: List<Section>) {
    _query.value = query
    _sections.value = sections
    // With a non-blank query and no providers, the sections are empty, so both this flag and
    // foundNothing are false.
    _isSearching.value =
      sections.any { it.state is Section.State.Searching }
    // Only say "no results" once every section has settled and yielded no available song.
    _foundNothing.value =
      query.isNotEmpty() &&
        sections.isNotEmpty() &&
        sections.all {
          // Failed sections hold no songs, so they count as empty. For example, one Done(empty)
          // plus one Failed gives true, while any Done holding a song whose origin isn't
          // Unavailable gives false.
          it.state !is Section.State.Searching &&
            it.songs.all { song -> song.origin is FoundSong.Origin.Unavailable }
        }
  }
}
