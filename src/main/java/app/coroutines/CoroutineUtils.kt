/*
 * Two flow helpers built on collect. runUntilDone hands every element to an action and then sorts
 * out how collection ended: it returns an upstream failure as a value, and rethrows the action's
 * own failure or its job's cancellation cause. firstElement stops collection with an
 * AbortException tied to its own collector object, then reads the element stored just before the
 * throw. Both keep their state in a local that an anonymous collector captures, so the exception
 * instance, not its type or message, decides where a failure came from.
 */
package app.coroutines

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import streaming.AbortException
import streaming.Markers

import tokens.NamedToken

import java.util.NoSuchElementException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

/**
 * NONE and PENDING are separate NamedToken instances that both carry 1, so only identity tells
 * them apart.
 */
@JvmField
val NONE = NamedToken("NONE", 1)

@JvmField
val PENDING = NamedToken("PENDING", 1)

/**
 * ストリームを収集し、上流で発生した例外を返す suspend 関数。
 * 例外が発生しなかった場合は null を返す。
 * 下流の collector が投げた例外や、ジョブのキャンセル原因となった例外はそのまま投げ直す。
 */
@OptIn(InternalCoroutinesApi::class)
suspend fun <T> Flow<T>.runUntilDone(action: FlowCollector<T>): Throwable? {
    // 下流の collector が投げた例外を記録する
    var fromDownstream: Throwable? = null
    try {
        collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) {
                try {
                    action.emit(value)
                } catch (e: Throwable) {
                    // Keeping this exact instance lets the outer catch tell a failure thrown by
                    // action apart from one raised upstream.
                    fromDownstream = e
                    throw e
                }
            }
        })
    } catch (e: Throwable) {
        val downstream = fromDownstream
        if (downstream != null && downstream == e) throw e
        // 自身のジョブのキャンセル原因と同じ例外はそのまま投げ直す
        val job = coroutineContext[Job]
        if (job != null && job.isCancelled && job.getCancellationException() == e) throw e
        // No failure from the action was recorded, so e came from upstream and becomes the result.
        // For example, a flow that emits 1 and then throws IllegalStateException returns that
        // exception.
        if (downstream == null) return e
        // If the stream ended in a cancellation after action had already failed, action's
        // exception propagates, with the cancellation attached as suppressed.
        if (e is CancellationException) {
            downstream.addSuppressed(e)
            throw downstream
        }
        // Any other upstream exception raised after the action had failed wins, and the action's
        // exception rides along as suppressed.
        e.addSuppressed(downstream)
        throw e
    }
    return null
}

/**
 * ストリームの最初の要素を返す suspend 関数。
 * 要素が一つもなければ NoSuchElementException を投げる。
 */
suspend fun <T> Flow<T>.firstElement(): T {
    // The NO_VALUE sentinel is used instead of null, so a stream whose first element is null
    // returns null rather than throwing.
    var result: Any? = Markers.NO_VALUE
    val collector = object : FlowCollector<T> {
        override suspend fun emit(value: T) {
            result = value
            // 最初の要素を受け取ったら収集を打ち切る
            throw AbortException(this)
        }
    }
    try {
        collect(collector)
    } catch (e: AbortException) {
        // Only an abort owned by this collector means the first element arrived. An abort from
        // another collector, such as an enclosing firstElement, keeps propagating.
        if (e.owner !== collector) throw e
    }
    // The result is still the sentinel only when collect finished without emit ever running.
    if (result === Markers.NO_VALUE) {
        throw NoSuchElementException("Expected at least one element")
    }
    @Suppress("UNCHECKED_CAST")
    return result as T
}
