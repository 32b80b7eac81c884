/*
 * Builds tasks that are already finished, and Firestore queries from channel arguments.
 */
package common

import firestore.Firestore
import firestore.FirestoreQuery
import messages.QueryParameters
import tasks.CompletableTask
import tasks.TaskSource

object Helpers {
    fun completedTask(value: Any?): CompletableTask = TaskSource().apply { setResult(value) }.task

    fun failedTask(e: Exception): CompletableTask = TaskSource().apply { setException(e) }.task

    /**
     * A null path throws; a null isCollectionGroup means a plain collection, and null parameters
     * mean no filters and no limit.
     */
    fun buildQuery(firestore: Firestore, path: String?, isCollectionGroup: Boolean?, parameters: QueryParameters?) =
        FirestoreQuery(firestore, path!!, isCollectionGroup == true, parameters?.filters ?: emptyMap(), parameters?.limit)
}
