// Part of the stand-in for the Firestore client library: queries and aggregations.
package firestore

import enums.AggregateSource
import enums.Source
import model.CachedDocument

// The documents directly in one collection, or in every collection with one id (a group).
class FirestoreQuery(
    private val firestore: Firestore,
    private val path: String,
    private val group: Boolean,
    private val filters: Data,
    private val limit: Long?,
) {
    init {
        require(path.isNotEmpty() && if (group) '/' !in path else path.split('/').size % 2 == 1) {
            "Invalid collection path or group id: '$path'"
        }
    }

    fun get(source: Source) = firestore.query(source) {
        val parent = it.substringBeforeLast('/')
        if (group) parent.substringAfterLast('/') == path else parent == path
    }.filter { doc -> filters.all { (field, value) -> doc.data!![field] == value } }
        .take(limit?.toInt() ?: Int.MAX_VALUE)
}

object FieldPaths {
    fun of(field: String?) = field!!
}

// Computes its value from the documents and the numbers in its field.
open class AggregateSpec(val field: String?, val alias: String, val compute: (List<CachedDocument>, List<Double>) -> Any?)

class CountAggregate(field: String?, alias: String) : AggregateSpec(field, alias, { docs, _ -> docs.size.toLong() })

/**
 * Always gives a Double, unlike Firestore, whose sum of only integer values is an integer.
 */
class SumAggregate(field: String?, alias: String) : AggregateSpec(field, alias, { _, numbers -> numbers.sum() })

class AverageAggregate(field: String?, alias: String) :
    AggregateSpec(field, alias, { _, numbers -> numbers.takeIf { it.isNotEmpty() }?.average() })

class AggregateSpecList : ArrayList<AggregateSpec>()

// Computes each spec over the query's documents on the server, the only aggregate source.
class AggregationQuery(private val query: FirestoreQuery, private val specs: AggregateSpecList) {
    fun get(source: AggregateSource) = query.get(Source.SERVER).let { docs ->
        specs.map { spec -> spec.compute(docs, docs.mapNotNull { (it.data!![spec.field] as? Number)?.toDouble() }) }
    }
}
