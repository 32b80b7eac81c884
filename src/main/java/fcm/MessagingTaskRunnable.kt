/*
 * Runs a messaging token call on a worker and completes a TaskSource, so its task's listeners get
 * the token, null, or the thrown exception.
 */
package fcm

import com.google.firebase.messaging.FirebaseMessaging
import tasks.TaskSource

// 0 gets the messaging token, 1 deletes it; completes the source with the token or null.
class MessagingTaskRunnable(private val messaging: FirebaseMessaging, private val source: TaskSource, private val action: Int) :
    Runnable {
    override fun run() = try {
        source.setResult(if (action == 0) messaging.getToken() else messaging.deleteToken().let { null })
    } catch (e: Exception) {
        source.setException(e)
    }
}
