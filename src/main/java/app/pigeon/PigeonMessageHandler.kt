/*
 * Gives one class several callback roles, with the constructor's integer mode choosing the
 * behavior inside each role: a SQLite function that lists transport contexts which still have
 * events, a task-result unwrapper, a platform-channel message dispatcher, a releaser for gRPC
 * cancellable contexts, and a reply handler for instance creation. Dispatch modes 2 to 17 read a
 * positional argument list, wrap the listener in a ResultReply and hand a runnable to the shared
 * cached thread pool, so the reply is sent after dispatch returns. Modes 21 and 22 reply from
 * listeners on messaging tasks, while modes 23 to 25 and the fallback branch reply before dispatch
 * returns. The mode never changes after construction, and only the secondary constructor sets the
 * callback that createInstance invokes.
 */
package app.pigeon

import actions.ActionRunnable
import aggregation.AggregateRunnable
import android.database.sqlite.SQLiteDatabase
import android.os.Message
import android.support.v4.media.session.PigeonUtils
import android.util.Base64
import callbacks.MessagingReplyCallback
import channel.Dispatcher
import channel.Instantiator
import com.google.firebase.messaging.FirebaseMessaging
import common.Helpers
import contexts.TransportContextInfo
import enums.EnumValues
import errors.StatusErrors
import fcm.MessagingTaskRunnable
import firestore.AggregateSpec
import firestore.AggregateSpecList
import firestore.AggregationQuery
import firestore.AverageAggregate
import firestore.CountAggregate
import firestore.FieldPaths
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import firestore.FirestoreQuery
import firestore.SumAggregate
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.grpc.Context.CancellableContext
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import java.util.Arrays
import java.util.concurrent.Executors
import messages.AggregateQueryData
import messages.AppHandle
import messages.AppTaskRunnable
import messages.DocumentRequest
import messages.FirestoreRegistry
import messages.QueryParameters
import messages.QueryRunnable
import messages.SourceOptions
import model.CachedDocument
import persistence.SqlFunction
import priorities.PriorityMapping
import replies.MessageReply
import results.AppActionRunnable
import results.DocumentRunnable
import results.ResultReply
import results.TaskReplyListener
import tasks.CompletableTask
import tasks.Releasable
import tasks.ResultUnwrapper
import tasks.TaskResult
import tasks.TaskSource
import threads.NamedThreadFactory
import webkit.WebkitPigeonUtils
import webview.WebViewError

// The mode selects which of the handlers below this instance stands for.
class PigeonMessageHandler(
    val mode: Int,
) : SqlFunction,
    ResultUnwrapper,
    Dispatcher,
    Releasable,
    Instantiator {

    /**
     * Stays null when the primary constructor is used, and then createInstance invokes nothing.
     */
    private var callback: ((Result<Unit>) -> Unit)? = null

    /**
     * The second argument is the callback that createInstance hands the reply's result to.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(mode: Int, callback: Any?) : this(mode) {
        // The cast checks only that the value is null or a one-argument function, because the
        // parameter type is erased, so a function of the wrong parameter type fails only when
        // createInstance calls it.
        this.callback = callback as ((Result<Unit>) -> Unit)?
    }

    // Lists the transport contexts that still have stored events.
    override fun apply(db: Any?): Any? {
        // The argument must be a SQLiteDatabase, or the cast throws ClassCastException before any
        // query runs.
        val database = db as SQLiteDatabase
        // Joining against events with distinct returns each context once, however many events
        // point at it, and leaves out contexts with no events; only columns 1 to 3 are read below.
        val cursor = database.rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            arrayOf<String>()
        )
        // The finally block closes the cursor even when reading a row throws, for example when
        // Base64.decode rejects a malformed extras value.
        try {
            val contexts: ArrayList<Any?> = ArrayList()
            while (cursor.moveToNext()) {
                contexts.add(
                    TransportContextInfo.newBuilder().let {
                        it.setBackendName(cursor.getString(1))
                        // The priority column holds an integer that PriorityMapping.fromValue
                        // turns back into a priority.
                        it.priority = PriorityMapping.fromValue(cursor.getInt(2))
                        // A null extras column stays null; any other value is decoded as Base64
                        // text with the DEFAULT flags.
                        it.extras = cursor.getString(3)?.let { extras -> Base64.decode(extras, Base64.DEFAULT) }
                        it.build()
                    }
                )
            }
            // With no stored events the loop never runs and an empty list is returned.
            return contexts
        } finally {
            cursor.close()
        }
    }

    /**
     * Mode 0 checks a cache lookup, mode 1 turns the task into a new task carrying only its
     * success or failure, and every other mode returns the result or throws a FirestoreException.
     */
    override fun unwrap(task: TaskResult): Any? {
        when (mode) {
            0 -> {
                val snapshot = task.getResult() as CachedDocument
                // Three outcomes are possible: a found document is returned as is, one known to be
                // missing gives null, and any other case throws UNAVAILABLE, because the cache
                // cannot tell whether the document exists.
                if (!snapshot.isFound()) {
                    if (!snapshot.isKnownMissing()) {
                        throw FirestoreException(
                            "Failed to get document from cache. (However, this document may exist on the server. Run again without setting source to CACHE to attempt to retrieve the document from the server.)",
                            FirestoreErrorCode.UNAVAILABLE
                        )
                    }
                    return null
                }
                return snapshot
            }
            1 -> {
                // The original result is dropped: success becomes a task completed with null, and
                // failure becomes a failed task carrying the same exception.
                return if (task.isSuccessful()) {
                    Helpers.completedTask(null)
                } else {
                    Helpers.failedTask(task.getException())
                }
            }
            else -> {
                // The result is cast to Void?, so a successful task must carry null here.
                if (task.isSuccessful()) return (task.getResult() as Void?)

                // gRPC status exceptions, checked and unchecked alike, are mapped through
                // StatusErrors.toException using their status, and any other exception passes
                // through unchanged.
                val rejection: Exception = when (val exception = task.getException()) {
                    is StatusException -> StatusErrors.toException(exception.status)
                    is StatusRuntimeException -> StatusErrors.toException(exception.status)
                    else -> exception
                }
                // A FirestoreException, whether original or mapped, is rethrown as it is; anything
                // else is wrapped with code UNKNOWN and kept as the cause.
                if (rejection is FirestoreException) throw rejection
                throw FirestoreException(rejection.message, FirestoreErrorCode.UNKNOWN, rejection)
            }
        }
    }

    /**
     * Modes with no branch of their own, such as 0, 1 and 18 to 20, fall through to the final else
     * branch, which expects a Message.
     */
    @Suppress("UNCHECKED_CAST")
    override fun dispatch(input: Any?, listener: MessageReply) {
        when (mode) {
            2 -> {
                val list = ArrayList<Any?>()
                // The input must be an ArrayList whose positions match the order read below; a
                // missing position throws IndexOutOfBoundsException on the calling thread, before
                // any reply is sent.
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val paths = args[1] as List<*>?
                val result = ResultReply(list, listener, 13)
                // Only the runnable runs on the cached pool, so the listener is answered through
                // the ResultReply and not by dispatch.
                FlutterFirebasePlugin.cachedThreadPool.execute(ActionRunnable(app, paths, result, 10))
            }
            3 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val path = args[1] as String?
                val options = args[2] as SourceOptions?
                val result = ResultReply(list, listener, 15)
                FlutterFirebasePlugin.cachedThreadPool.execute(DocumentRunnable(app, path, result, options))
            }
            4 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val value = EnumValues.valuesOf(3)[args[1] as Int]
                val result = ResultReply(list, listener, 14)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppTaskRunnable(value, 0, app, result))
            }
            5 -> {
                val list = ArrayList<Any?>()
                // Modes 5 to 9 read only an app handle and differ only in the ResultReply number
                // and the first AppActionRunnable argument.
                val app = (input as ArrayList<*>)[0] as AppHandle?
                val result = ResultReply(list, listener, 16)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppActionRunnable(6, app, result))
            }
            6 -> {
                val list = ArrayList<Any?>()
                val app = (input as ArrayList<*>)[0] as AppHandle?
                val result = ResultReply(list, listener, 17)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppActionRunnable(7, app, result))
            }
            7 -> {
                val list = ArrayList<Any?>()
                val app = (input as ArrayList<*>)[0] as AppHandle?
                val result = ResultReply(list, listener, 18)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppActionRunnable(10, app, result))
            }
            8 -> {
                val list = ArrayList<Any?>()
                val app = (input as ArrayList<*>)[0] as AppHandle?
                val result = ResultReply(list, listener, 19)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppActionRunnable(12, app, result))
            }
            9 -> {
                val list = ArrayList<Any?>()
                val app = (input as ArrayList<*>)[0] as AppHandle?
                val result = ResultReply(list, listener, 20)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppActionRunnable(11, app, result))
            }
            10 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val value = args[1] as String?
                val result = ResultReply(list, listener, 21)
                FlutterFirebasePlugin.cachedThreadPool.execute(ActionRunnable(app, value, result, 6))
            }
            11 -> {
                val list = ArrayList<Any?>()
                // Mode 11 receives a Boolean at position 0 in place of an app handle.
                val enabled = (input as ArrayList<*>)[0] as Boolean?
                val result = ResultReply(list, listener, 22)
                FlutterFirebasePlugin.cachedThreadPool.execute(AppActionRunnable(8, enabled, result))
            }
            12 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val request = args[1] as DocumentRequest?
                val result = ResultReply(list, listener, 7)
                FlutterFirebasePlugin.cachedThreadPool.execute(ActionRunnable(app, request, result, 8))
            }
            13 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val request = args[1] as DocumentRequest?
                val result = ResultReply(list, listener, 8)
                FlutterFirebasePlugin.cachedThreadPool.execute(ActionRunnable(app, request, result, 11))
            }
            14 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val request = args[1] as DocumentRequest?
                val result = ResultReply(list, listener, 9)
                // ActionRunnable gets the request first and the app second here, the reverse of
                // the order used in modes 12, 13 and 15.
                FlutterFirebasePlugin.cachedThreadPool.execute(ActionRunnable(request, app, result, 9))
            }
            15 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val request = args[1] as DocumentRequest?
                val result = ResultReply(list, listener, 10)
                FlutterFirebasePlugin.cachedThreadPool.execute(ActionRunnable(app, request, result, 7))
            }
            16 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val path = args[1] as String?
                val isCollectionGroup = args[2] as Boolean?
                val parameters = args[3] as QueryParameters?
                val options = args[4] as SourceOptions?
                val result = ResultReply(list, listener, 11)
                // The argument order of QueryRunnable differs from the wire order: options first,
                // then app, path, the collection-group flag, parameters and the reply.
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    QueryRunnable(options, app, path, isCollectionGroup, parameters, result)
                )
            }
            17 -> {
                val list = ArrayList<Any?>()
                val args = input as ArrayList<*>
                val app = args[0] as AppHandle?
                val path = args[1] as String?
                val parameters = args[2] as QueryParameters?
                val source = EnumValues.valuesOf(1)[args[3] as Int]
                val aggregates = args[4] as List<*>?
                val isCollectionGroup = args[5] as Boolean?
                val result = ResultReply(list, listener, 12)
                // The query and its aggregate specs are built on the calling thread, so any
                // exception from building them leaves dispatch instead of reaching the reply.
                val query: FirestoreQuery = Helpers.buildQuery(
                    FirestoreRegistry.getFirestore(app),
                    path,
                    isCollectionGroup,
                    parameters
                )
                val fields = ArrayList<AggregateSpec>()
                // A null aggregates list fails this non-null cast, and an element that is not
                // AggregateQueryData throws when the loop reaches it.
                for (aggregate in aggregates as List<AggregateQueryData>) {
                    // Ordinals 0, 1 and 2 map to count, sum and average, and any other ordinal is
                    // skipped; for example [count, sum of price] gives a CountAggregate named
                    // count followed by a SumAggregate on price named sum.
                    when (EnumValues.ordinal(aggregate.type)) {
                        0 -> fields.add(CountAggregate(null, "count"))
                        1 -> fields.add(SumAggregate(FieldPaths.of(aggregate.field), "sum"))
                        2 -> fields.add(AverageAggregate(FieldPaths.of(aggregate.field), "average"))
                        else -> {}
                    }
                }
                // At least one recognized aggregate is required, because an empty fields list
                // makes fields[0] throw IndexOutOfBoundsException.
                val first = fields[0]
                // With three specs, first holds index 0 and rest holds indices 1 and 2, so the
                // specs list keeps the same order as the request.
                val rest = fields.subList(1, fields.size).toTypedArray()
                val specs = AggregateSpecList()
                specs.add(first)
                specs.addAll(Arrays.asList(*rest))
                val aggregateQuery = AggregationQuery(query, specs)
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    AggregateRunnable(aggregateQuery, source, aggregates, result)
                )
            }
            21 -> {
                // The reply is sent from the TaskReplyListener when the task behind the TaskSource
                // completes, not from dispatch itself.
                val callback = MessagingReplyCallback(listener, 1)
                val messaging = FirebaseMessaging.c()
                val source = TaskSource()
                messaging.f.execute(MessagingTaskRunnable(messaging, source, 0))
                source.task.addListener(TaskReplyListener(8, callback))
            }
            22 -> {
                val callback = MessagingReplyCallback(listener, 2)
                val messaging = FirebaseMessaging.c()
                val task: CompletableTask
                // When messaging.f() returns null, the reply comes from a task already completed
                // with null and no work starts; otherwise the work runs on its own named
                // single-thread executor.
                if (messaging.f() == null) {
                    task = Helpers.completedTask(null)
                } else {
                    val source = TaskSource()
                    // Every call that reaches this branch creates a new executor.
                    Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
                        .execute(MessagingTaskRunnable(messaging, source, 1))
                    task = source.task
                }
                task.addListener(TaskReplyListener(7, callback))
            }
            23 -> {
                // Modes 23 and 24 reply with success unless PigeonUtils.wrapResult itself throws, in
                // which case the error is wrapped instead.
                val wrapped: List<*> = try {
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                listener.send(wrapped)
            }
            24 -> {
                val wrapped: List<*> = try {
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                listener.send(wrapped)
            }
            25 -> {
                // The failure is built unconditionally, so error is never null and the reply
                // always carries the NoSuchMethodException wrapped by PigeonUtils.wrapError.
                val error = Result.failure<Any?>(
                    NoSuchMethodException("getNotificationSettings is not supported on Android")
                ).exceptionOrNull()
                if (error != null) {
                    listener.send(PigeonUtils.wrapError(error))
                } else {
                    listener.send(PigeonUtils.wrapResult(null))
                }
            }
            else -> {
                // Position 0 must be an android.os.Message; anything thrown while sending it
                // becomes an error reply, and the listener still gets an answer.
                val message = (input as List<Any?>)[0] as Message
                val wrapped: List<*> = try {
                    message.sendToTarget()
                    PigeonUtils.wrapResult(null)
                } catch (e: Throwable) {
                    // Errors here go through WebkitPigeonUtils.wrapError instead of
                    // PigeonUtils.wrapError, as the other reply modes use.
                    WebkitPigeonUtils.wrapError(e)
                }
                listener.send(wrapped)
            }
        }
    }

    /**
     * Any value other than a CancellableContext fails the cast.
     */
    override fun release(it: Any?) = (it as CancellableContext).close()

    /**
     * A list with more than one element is an error reply, and its first three elements become the
     * strings of a WebViewError; a list of zero or one elements counts as success.
     */
    override fun createInstance(it: Any?) {
        if (it is List<*>) {
            if (it.size > 1) {
                callback?.invoke(Result.failure(
                    WebViewError(
                        it[0] as String,
                        it[1] as String,
                        it[2] as String?
                    )
                ))
            } else {
                callback?.invoke(Result.success(Unit))
            }
            // Returning here keeps a list reply from also reporting the connection error below.
            return
        }
        // Any value that is not a list, null included, is treated as a channel connection failure
        // naming the pigeon_newInstance channel.
        callback?.invoke(Result.failure(
            WebkitPigeonUtils.createConnectionError("dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance")
        ))
    }
}
