/*
 * Runs an aggregation query on a worker and replies its list of values, or the error list if it
 * throws.
 */
package aggregation

import enums.AggregateSource
import firestore.AggregationQuery
import results.ResultReply

// Replies one value per aggregate, in the order asked.
class AggregateRunnable(
    private val query: AggregationQuery,
    private val source: Enum<*>,
    val aggregates: List<*>?,
    private val result: ResultReply,
) : Runnable {
    override fun run() = result.complete { query.get(source as AggregateSource) }
}
