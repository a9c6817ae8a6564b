/*
 * Tests SongFinder, which runs a search across several SongSearchProviders and publishes the
 * query, per-provider sections, a searching flag and a found-nothing flag as state values.
 * FakeProvider wraps a suspend lambda, so each test decides how a provider answers, blocks or
 * fails. The first test starts a search that cannot finish until released, starts a second one and
 * checks that only the newer search's results survive. The second checks how failures and empty
 * results become sections, and that a blank query clears everything at once.
 */
package biz.evvifen.riffalong.sources

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Its search result is whatever the lambda returns for the query.
 */
private class FakeProvider(override val id: String, private val answer: suspend (String) -> List<FoundSong>) : SongSearchProvider {
    override val name = "Provider $id"
    override val symbol = "music.note"
    override suspend fun search(query: String) = answer(query)
}

/**
 * Equal titles build equal songs, which the section assertions rely on.
 */
private fun song(title: String) =
    FoundSong(title, title, null, null, null, null, null, FoundSong.Origin.File("/music/$title.mp3"))

class SongFinderTest {
    // The supervisor job keeps one failed search from cancelling the scope, and the scope is
    // cancelled after each test.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    @Test
    fun `a newer search cancels the one still running and its late results are dropped`() = runBlocking {
        val started = CompletableDeferred<String>()
        val release = CompletableDeferred<Unit>()
        var cancelledWhileWaiting = false
        // Finishes only when released, even if cancelled, like a provider stuck in a blocking call.
        val stuck = FakeProvider("lib") { query ->
            started.complete(query)
            // NonCancellable keeps the provider waiting even after its search is cancelled, so its
            // stale result arrives late.
            withContext(NonCancellable) { release.await() }
            // Records whether the search was cancelled during the wait, which the test requires.
            cancelledWhileWaiting = !currentCoroutineContext().isActive
            listOf(song("stale $query"))
        }
        val finder = SongFinder(scope)
        val first = finder.search("blue", listOf(stuck))
        // Waits until the provider has actually started, so the second search overlaps a running
        // one.
        assertEquals("blue", withTimeout(5_000) { started.await() })
        assertTrue(finder.isSearching.value)

        // The query is expected trimmed to "blue moon" before reaching the provider, so the song
        // is "blue moon!".
        val second = finder.search(" blue moon ", listOf(FakeProvider("lib") { listOf(song("$it!")) }))
        withTimeout(5_000) { second.join() }
        // Released only after the second search has finished, so the stale "stale blue" result
        // comes last and must not replace it.
        release.complete(Unit)
        withTimeout(5_000) { first.join() }
        assertTrue(first.isCancelled && cancelledWhileWaiting)
        assertEquals("blue moon", finder.query.value)
        assertEquals(listOf(SongFinder.Section.State.Done(listOf(song("blue moon!")))), finder.sections.value.map { it.state })
        assertFalse(finder.isSearching.value)
        assertFalse(finder.foundNothing.value)
    }

    @Test
    fun `failing providers get failed sections, and a blank query clears everything`() = runBlocking {
        val finder = SongFinder(scope)
        val job = finder.search("x", listOf(
            FakeProvider("down") { throw IOException("Server offline") },
            FakeProvider("gave-up") { throw CancellationException("Timed out") },
            FakeProvider("empty") { emptyList() },
        ))
        withTimeout(5_000) { job.join() }
        assertEquals(
            listOf(
                SongFinder.Section.State.Failed("Server offline"),
                SongFinder.Section.State.Failed("Timed out"),
                SongFinder.Section.State.Done(emptyList()),
            ),
            finder.sections.value.map { it.state },
        )
        // Three finished sections with no songs make foundNothing true.
        assertTrue(finder.foundNothing.value)

        // A blank query is expected to finish at once, with empty sections and foundNothing false.
        assertTrue(finder.search("   ", listOf(FakeProvider("empty") { emptyList() })).isCompleted)
        assertEquals(emptyList<SongFinder.Section>(), finder.sections.value)
        assertFalse(finder.foundNothing.value)
    }
}
