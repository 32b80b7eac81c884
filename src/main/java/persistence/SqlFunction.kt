/*
 * A function applied to an untyped database handle, returning an untyped result.
 */
package persistence

interface SqlFunction {
    fun apply(db: Any?): Any?
}
