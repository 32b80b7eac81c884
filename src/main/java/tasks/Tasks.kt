/*
 * A minimal task model: TaskSource finishes a CompletableTask with a value or an exception, and
 * every listener, added before or after, is called with the finished task.
 */
package tasks

interface TaskResult {
    fun isSuccessful(): Boolean

    fun getResult(): Any?

    fun getException(): Exception
}

interface ResultUnwrapper {
    fun unwrap(task: TaskResult): Any?
}

interface Releasable {
    fun release(it: Any?)
}

// Completes once, with a result or an exception, and then calls its listeners.
class CompletableTask : TaskResult {
    private var done = false
    private var result: Any? = null
    private var exception: Exception? = null
    private val listeners = ArrayList<(TaskResult) -> Unit>()

    override fun isSuccessful() = done && exception == null

    override fun getResult() = result

    override fun getException() = exception!!

    // A listener added after completion is called at once.
    fun addListener(listener: (TaskResult) -> Unit) {
        synchronized(this) {
            // Checked under the lock, so a listener is either queued for complete or, when the
            // task is already done, run below outside the lock.
            if (!done) return listeners.plusAssign(listener)
        }
        listener(this)
    }

    fun complete(value: Any?, error: Exception?) {
        synchronized(this) {
            done = true
            result = value
            exception = error
        }
        // Listeners run on the completing thread after the lock is released.
        listeners.forEach { it(this) }
    }
}

class TaskSource {
    val task = CompletableTask()

    fun setResult(value: Any?) = task.complete(value, null)

    fun setException(e: Exception) = task.complete(null, e)
}
