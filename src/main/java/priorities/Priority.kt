/*
 * fromValue turns a stored value back into a Priority; values outside 0 to 2 throw.
 */
package priorities

// The values stored in the priority column are the ordinals.
enum class Priority { DEFAULT, VERY_LOW, HIGHEST }

object PriorityMapping {
    fun fromValue(value: Int) = Priority.entries[value]
}
