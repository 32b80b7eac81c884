/*
 * Message types for the Firestore channels, a registry keyed by app name, and runnables for index
 * and query requests. Each runnable looks up its app's Firestore on the worker and reports through
 * ResultReply.complete, so any exception, one from a null argument included, becomes the error
 * reply.
 */
package messages

import common.Helpers
import enums.AggregateType
import enums.IndexRequest
import enums.Source
import firestore.Firestore
import results.ResultReply

data class AppHandle(val name: String)

data class DocumentRequest(
    val path: String,
    val data: Map<String, Any?>? = null,
    val merge: Boolean = false,
    val source: Source = Source.DEFAULT,
)

data class SourceOptions(val source: Source)

data class QueryParameters(val filters: Map<String, Any?>? = null, val limit: Long? = null)

data class AggregateQueryData(val type: AggregateType, val field: String? = null)

// One Firestore instance per app name, made on first use.
object FirestoreRegistry {
    private val instances = HashMap<String, Firestore>()

    /**
     * Synchronized so two workers asking for a new name at once share one instance; a null app
     * throws.
     */
    @Synchronized
    fun getFirestore(app: AppHandle?) = instances.getOrPut(app!!.name) { Firestore() }

    @Synchronized
    fun terminate(app: AppHandle?) {
        // The next getFirestore for this name creates a fresh instance with an empty cache.
        instances.remove(app!!.name)
    }
}

// Runs an index manager request on the app's Firestore.
class AppTaskRunnable(private val request: Enum<*>, val n: Int, private val app: AppHandle?, private val result: ResultReply) :
    Runnable {
    override fun run() = result.complete {
        val firestore = FirestoreRegistry.getFirestore(app)
        if (request == IndexRequest.DELETE_ALL_INDEXES) {
            firestore.indexes = null
        } else {
            // Only ENABLE turns auto-creation on; DISABLE, or any other request that is not a
            // delete, turns it off.
            firestore.indexAutoCreation = request == IndexRequest.ENABLE_INDEX_AUTO_CREATION
        }
        null
    }
}

class QueryRunnable(
    private val options: SourceOptions?,
    private val app: AppHandle?,
    private val path: String?,
    private val isCollectionGroup: Boolean?,
    private val parameters: QueryParameters?,
    private val result: ResultReply,
) : Runnable {
    override fun run() = result.complete {
        Helpers.buildQuery(FirestoreRegistry.getFirestore(app), path, isCollectionGroup, parameters).get(options!!.source)
    }
}
