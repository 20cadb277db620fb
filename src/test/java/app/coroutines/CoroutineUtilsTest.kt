package app.coroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.coroutineContext

class CoroutineUtilsTest {
    private fun thrownBy(block: suspend () -> Unit): Throwable =
        assertThrows(Throwable::class.java) { runBlocking { block() } }

    @Test
    fun firstElementReturnsTheFirstAndStopsTheStream() = runBlocking {
        val sent = mutableListOf<Int>()
        assertEquals(1, streamOf(1, 2, 3, sent = sent).firstElement())
        assertEquals(listOf(1), sent)
        assertNull(streamOf(null, 2).firstElement())
    }

    @Test
    fun firstElementOfAnEmptyStreamThrows() {
        val e = thrownBy { streamOf<Int>().firstElement() }
        assertEquals(NoSuchElementException::class.java, e.javaClass)
        assertEquals("Expected at least one element", e.message)
    }

    @Test
    fun anAbortOwnedByAnEnclosingFirstElementKeepsPropagating() = runBlocking {
        val outer = Stream<Int> { outerCollector ->
            Stream<Int> { outerCollector.emit(7); it.emit(8) }.firstElement()
            outerCollector.emit(9)
        }
        assertEquals(7, outer.firstElement())
    }

    @Test
    fun runUntilDoneHandsEveryElementAndReturnsNullOnCompletion() = runBlocking {
        val got = mutableListOf<Int>()
        assertNull(streamOf(1, 2, 3).runUntilDone { got += it })
        assertEquals(listOf(1, 2, 3), got)
    }

    @Test
    fun runUntilDoneReturnsUpstreamFailuresAndRethrowsTheActions() = runBlocking {
        val upstream = IllegalStateException("upstream")
        assertSame(upstream, Stream<Int> { it.emit(1); throw upstream }.runUntilDone { })
        val fromAction = IllegalArgumentException("action")
        assertSame(fromAction, thrownBy { streamOf(1, 2).runUntilDone { throw fromAction } })
    }

    @Test
    fun whenTheActionFailedTheStreamsLaterExceptionIsJoinedToIt() {
        val fromAction = IllegalArgumentException("action")
        val cancellation = CancellationException("stream cancelled")
        val thrown = thrownBy {
            Stream<Int> { runCatching { it.emit(1) }; throw cancellation }.runUntilDone { throw fromAction }
        }
        assertSame(fromAction, thrown)
        assertSame(cancellation, thrown.suppressed.single())

        val other = IllegalStateException("stream failed")
        val thrownOther = thrownBy {
            Stream<Int> { runCatching { it.emit(1) }; throw other }.runUntilDone { throw fromAction }
        }
        assertSame(other, thrownOther)
        assertSame(fromAction, thrownOther.suppressed.single())
    }

    @Test
    fun theCancellationCauseOfItsOwnJobIsRethrown() = runBlocking {
        val cause = CancellationException("job cancelled")
        var outcome: Any? = null
        launch {
            outcome = try {
                "returned " + Stream<Int> { coroutineContext.job.cancel(cause); throw cause }.runUntilDone { }
            } catch (e: CancellationException) {
                e
            }
        }.join()
        assertSame(cause, outcome)
    }
}
