/*
 * JUnit tests that run firstElement and runUntilDone under runBlocking on flowEmitting or inline
 * flow builders, and check most outcomes by instance with assertSame. thrownBy returns whatever
 * escapes its own runBlocking, so a test can inspect the exact class and the suppressed list.
 */
package app.coroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CoroutineUtilsTest {
    /**
     * Asking assertThrows for Throwable catches any failure, so the callers then pin the exact
     * class or instance themselves.
     */
    private fun thrownBy(block: suspend () -> Unit): Throwable =
        assertThrows(Throwable::class.java) { runBlocking { block() } }

    @Test
    fun firstElementReturnsTheFirstAndStopsTheFlow() = runBlocking {
        val sent = mutableListOf<Int>()
        assertEquals(1, flowEmitting(1, 2, 3, sent = sent).firstElement())
        assertEquals(listOf(1), sent)
        // A null first element must come back as null and not be taken for an empty flow.
        assertNull(flowEmitting(null, 2).firstElement())
    }

    @Test
    fun firstElementOfAnEmptyFlowThrows() {
        val e = thrownBy { flowEmitting<Int>().firstElement() }
        assertEquals(NoSuchElementException::class.java, e.javaClass)
        assertEquals("Expected at least one element", e.message)
    }

    @Test
    fun anAbortOwnedByAnEnclosingFirstElementKeepsPropagating() = runBlocking {
        val outer = flow<Int> {
            val outerCollector = this
            // The inner firstElement's emit goes to the outer collector. Its AbortException passes
            // the inner catch because its owner differs, so 8 and 9 are never emitted and the
            // outer call returns 7.
            flow<Int> { outerCollector.emit(7); emit(8) }.firstElement()
            emit(9)
        }
        assertEquals(7, outer.firstElement())
    }

    @Test
    fun runUntilDoneHandsEveryElementAndReturnsNullOnCompletion() = runBlocking {
        val got = mutableListOf<Int>()
        assertNull(flowEmitting(1, 2, 3).runUntilDone { got += it })
        assertEquals(listOf(1, 2, 3), got)
    }

    @Test
    fun runUntilDoneReturnsUpstreamFailuresAndRethrowsTheActions() = runBlocking {
        val upstream = IllegalStateException("upstream")
        assertSame(upstream, flow<Int> { emit(1); throw upstream }.runUntilDone { })
        val fromAction = IllegalArgumentException("action")
        assertSame(fromAction, thrownBy { flowEmitting(1, 2).runUntilDone { throw fromAction } })
    }

    @Test
    fun whenTheActionFailedTheFlowsLaterExceptionIsJoinedToIt() {
        val fromAction = IllegalArgumentException("action")
        val cancellation = CancellationException("flow cancelled")
        val thrown = thrownBy {
            // runCatching swallows the action's exception inside the flow, so the flow goes on to
            // throw its own exception while fromDownstream is already set.
            flow<Int> { runCatching { emit(1) }; throw cancellation }.runUntilDone { throw fromAction }
        }
        assertSame(fromAction, thrown)
        assertSame(cancellation, thrown.suppressed.single())

        val other = IllegalStateException("flow failed")
        val thrownOther = thrownBy {
            flow<Int> { runCatching { emit(1) }; throw other }.runUntilDone { throw fromAction }
        }
        assertSame(other, thrownOther)
        assertSame(fromAction, thrownOther.suppressed.single())
    }

    @Test
    fun theCancellationCauseOfItsOwnJobIsRethrown() = runBlocking {
        val cause = CancellationException("job cancelled")
        var outcome: Any? = null
        launch {
            // The flow cancels its own job with cause and then throws cause, so runUntilDone finds
            // its job cancelled with that very exception and rethrows it instead of returning it
            // as text.
            outcome = try {
                "returned " + flow<Int> { currentCoroutineContext().job.cancel(cause); throw cause }.runUntilDone { }
            } catch (e: CancellationException) {
                e
            }
        }.join()
        assertSame(cause, outcome)
    }
}
