/*
 * Shares the flowEmitting helper with the tests and runs a small demo: firstElement's result, each
 * element the action sees plus null on normal completion, and an upstream exception returned as a
 * value.
 */
package app.coroutines

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/** A caller's flow: emits [items] in order, recording each in [sent] before it goes out. */
fun <T> flowEmitting(vararg items: T, sent: MutableList<T> = mutableListOf()) =
    flow<T> { items.forEach { sent += it; emit(it) } }

/** The example: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=app.coroutines.ExampleKt` */
fun main() = runBlocking {
    val horses = flowEmitting("Bay", "Chestnut", "Grey")
    println("firstElement: ${horses.firstElement()}")
    // The flow is cold, so collecting it again starts over and the action sees all three names.
    println("runUntilDone: ${horses.runUntilDone { println("  action got $it") }}")
    val failing = flow<String> { emit("Bay"); throw IllegalStateException("upstream failed") }
    println("runUntilDone: ${failing.runUntilDone { println("  action got $it") }}")
}
