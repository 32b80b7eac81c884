/*
 * isFound checks data only; isKnownMissing tells a document known to be missing from one never
 * seen.
 */
package model

// The snapshot of one document: its data, or none when it is missing or not known.
data class CachedDocument(val path: String, val data: Map<String, Any?>?, private val knownMissing: Boolean = false) {
    fun isFound() = data != null

    fun isKnownMissing() = knownMissing
}
