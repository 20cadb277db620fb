package streaming

import app.coroutines.StreamCollector
import java.util.concurrent.CancellationException

/** Thrown by [owner] to stop collecting a stream once it needs no more elements. */
class AbortException(val owner: StreamCollector<*>) : CancellationException("Stream collection aborted")
