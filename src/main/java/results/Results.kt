/*
 * Turns the outcome of channel work into a reply: ResultReply sends the value or the error list,
 * TaskReplyListener forwards a finished task to it, and the runnables work inside complete so
 * exceptions become error replies.
 */
package results

import android.support.v4.media.session.PigeonUtils
import firestore.Firestore
import messages.AppHandle
import messages.FirestoreRegistry
import messages.SourceOptions
import replies.MessageReply
import tasks.TaskResult

// The result callback of a channel: success puts the value first in the list and sends the list,
// failure sends the error reply.
open class ResultReply(private val list: ArrayList<Any?>, private val listener: MessageReply, val n: Int) {
    fun complete(work: () -> Any?) = try {
        success(work())
    } catch (e: Exception) {
        error(e)
    }

    fun success(value: Any?) {
        // Inserting at 0 puts the value ahead of anything the list already holds: a list [a] with
        // value v sends [v, a].
        list.add(0, value)
        listener.send(list)
    }

    fun error(e: Throwable) = listener.send(PigeonUtils.wrapError(e))
}

// Hands a completed task's result or exception on to its callback.
class TaskReplyListener(val n: Int, private val callback: ResultReply) : (TaskResult) -> Unit {
    /**
     * For a CompletableTask, isSuccessful is false after completion only when an exception was
     * set, so getException then has one to return.
     */
    override fun invoke(task: TaskResult) =
        if (task.isSuccessful()) callback.success(task.getResult()) else callback.error(task.getException())
}

// Actions on one app's Firestore: 6 clear persistence, 7 disable network, 10 enable network,
// 11 wait for pending writes, 12 terminate; 8 turns logging on or off, with a flag for the app.
class AppActionRunnable(private val action: Int, private val app: Any?, private val result: ResultReply) : Runnable {
    override fun run() = result.complete {
        when (action) {
            // Here the second argument is the flag; logging is static, so it applies to every
            // Firestore instance.
            8 -> Firestore.logging = app as Boolean
            12 -> FirestoreRegistry.terminate(app as AppHandle?)
            else -> FirestoreRegistry.getFirestore(app as AppHandle?).let {
                when (action) {
                    6 -> it.clearPersistence()
                    7 -> it.disableNetwork()
                    10 -> it.enableNetwork()
                    // Blocks this worker until enableNetwork commits the queued writes.
                    11 -> it.waitForPendingWrites()
                }
            }
        }
        null
    }
}

class DocumentRunnable(
    private val app: AppHandle?,
    private val path: String?,
    private val result: ResultReply,
    private val options: SourceOptions?,
) : Runnable {
    override fun run() = result.complete { FirestoreRegistry.getFirestore(app).get(path!!, options!!.source) }
}
