package streaming

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/** Thrown by [owner] to stop collecting a flow once it needs no more elements. */
class AbortException(val owner: FlowCollector<*>) : CancellationException("Flow collection aborted")
