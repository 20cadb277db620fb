package app.coroutines

/** A cold stream of elements, handed to [StreamCollector.emit] one by one when collected. */
fun interface Stream<T> {
    suspend fun collect(collector: StreamCollector<T>)
}

/** Receives the elements of a [Stream]; an exception thrown from [emit] stops the collection. */
fun interface StreamCollector<T> {
    suspend fun emit(value: T)
}
