/*
 * Runs one Firestore document action on a worker from a channel's raw arguments; complete sends
 * the value, or the error list when a cast, a !! or Firestore throws.
 */
package actions

import messages.AppHandle
import messages.DocumentRequest
import messages.FirestoreRegistry
import results.ResultReply

// Actions on documents: 10 deletes the listed paths in one batch, 6 sets the index configuration,
// 8 sets, 11 updates, 7 deletes, and 9 reads a document; 9 takes the request first, the app second.
class ActionRunnable(private val first: Any?, private val second: Any?, private val result: ResultReply, private val action: Int) :
    Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() = result.complete {
        val firestore = FirestoreRegistry.getFirestore((if (action == 9) second else first) as AppHandle?)
        // The safe cast leaves request null for actions 10 and 6, whose second argument is a path
        // list or a JSON string.
        val request = (if (action == 9) first else second) as? DocumentRequest
        if (action == 9) return@complete firestore.get(request!!.path, request.source)
        when (action) {
            10 -> firestore.delete(second as List<String>)
            6 -> firestore.setIndexConfiguration(second as String)
            8 -> firestore.set(request!!.path, request.data!!, request.merge)
            11 -> firestore.update(request!!.path, request.data!!)
            7 -> firestore.delete(listOf(request!!.path))
        }
        // Every action but 9 gives null, and so does an action code that no branch matches.
        null
    }
}
