package app.coroutines

import kotlinx.coroutines.runBlocking

/** A caller's stream: emits [items] in order, recording each in [sent] before it goes out. */
fun <T> streamOf(vararg items: T, sent: MutableList<T> = mutableListOf()) =
    Stream<T> { collector -> items.forEach { sent += it; collector.emit(it) } }

/** The example: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=app.coroutines.ExampleKt` */
fun main() = runBlocking {
    val horses = streamOf("Bay", "Chestnut", "Grey")
    println("firstElement: ${horses.firstElement()}")
    println("runUntilDone: ${horses.runUntilDone { println("  action got $it") }}")
    val failing = Stream<String> { it.emit("Bay"); throw IllegalStateException("upstream failed") }
    println("runUntilDone: ${failing.runUntilDone { println("  action got $it") }}")
}
