/*
 * Defines a marker class that keeps identity equality, since equals is not overridden.
 */
package tokens

/** A unique marker value, told apart by identity and printed by its name. */
class NamedToken(val name: String, val value: Int) {
    override fun toString() = name
}
