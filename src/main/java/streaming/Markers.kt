/*
 * Holds a sentinel object that separates "nothing collected" from any element.
 */
package streaming

object Markers {
    /** Stands for "no element yet"; no element of a flow, null included, is this object. */
    @JvmField
    val NO_VALUE = Any()
}
