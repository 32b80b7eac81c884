/*
 * Drives PigeonMessageHandler mode by mode under Robolectric, checking reply lists ([value] on
 * success, [code, message, details] on error) or calling its SQL, unwrap, release and
 * createInstance roles directly. Firestore modes share one server map, so each test keeps to its
 * own paths.
 */
package app.pigeon

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import common.Helpers
import contexts.TransportContextInfo
import enums.*
import firestore.Firestore
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import io.grpc.*
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import messages.*
import model.CachedDocument
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import priorities.Priority
import tasks.CompletableTask
import webview.WebViewError

private fun call(mode: Int, vararg args: Any?): List<*> {
    val replies = LinkedBlockingQueue<List<*>>()
    PigeonMessageHandler(mode).dispatch(arrayListOf(*args)) { replies.put(it as List<*>) }
    // poll gives null after five seconds and !! turns that into a NullPointerException, so a mode
    // that never replies fails rather than hangs.
    return replies.poll(5, TimeUnit.SECONDS)!!
}

private fun assertCode(code: FirestoreErrorCode, work: () -> Any?) =
    assertEquals(code, assertThrows(FirestoreException::class.java) { work() }.code)

@RunWith(RobolectricTestRunner::class)
class PigeonMessageHandlerTest {
    // JUnit makes a new instance per test and Object.toString adds the identity hash code, so
    // tests normally use separate app names and Firestore instances.
    private val app = AppHandle(toString())

    @Test
    fun listsTransportContextsWithStoredEvents() {
        val db = SQLiteDatabase.create(null)
        // Runs each statement of the schema resource; splitting on ';' leaves a blank piece after
        // the last one, which the filter drops.
        javaClass.getResource("/schema.sql")!!.readText().split(';').filter { it.isNotBlank() }.forEach(db::execSQL)
        val extras = Base64.encodeToString("extras".toByteArray(), 0)
        // Each row is id, backend name, priority ordinal and extras: cct has 2, which is HIGHEST,
        // and log has 0, which is DEFAULT.
        listOf(arrayOf<Any?>(1, "cct", 2, extras), arrayOf<Any?>(2, "log", 0, null), arrayOf<Any?>(3, "idle", 1, null))
            .forEach { db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", it) }
        // Contexts 1 and 2 have events and context 3 has none, so only cct and log are expected
        // back.
        listOf(1, 1, 2).forEach { db.execSQL("INSERT INTO events (context_id) VALUES (?)", arrayOf(it)) }

        @Suppress("UNCHECKED_CAST")
        val contexts = (PigeonMessageHandler(0).apply(db) as List<TransportContextInfo>).sortedBy { it.backendName }
        assertEquals(listOf("cct", "log"), contexts.map { it.backendName })
        assertEquals(listOf(Priority.HIGHEST, Priority.DEFAULT), contexts.map { it.priority })
        assertEquals("extras", String(contexts[0].extras!!))
        assertNull(contexts[1].extras)
    }

    @Test
    fun continuationDropsResultAndKeepsException() {
        // Mode 1's unwrap turns a successful task into another successful task with the result
        // dropped to null.
        val done = PigeonMessageHandler(1).unwrap(Helpers.completedTask("value")) as CompletableTask
        assertTrue(done.isSuccessful())
        assertNull(done.getResult())
        val e = IllegalStateException()
        assertSame(e, (PigeonMessageHandler(1).unwrap(Helpers.failedTask(e)) as CompletableTask).getException())
    }

    @Test
    fun commitOutcomeTranslatesErrors() {
        val commit = PigeonMessageHandler(2)
        assertNull(commit.unwrap(Helpers.completedTask(null)))
        // gRPC status exceptions, checked or runtime, are expected to become FirestoreExceptions
        // with the same code.
        assertCode(FirestoreErrorCode.NOT_FOUND) { commit.unwrap(Helpers.failedTask(StatusException(Status.NOT_FOUND))) }
        assertCode(FirestoreErrorCode.PERMISSION_DENIED) {
            commit.unwrap(Helpers.failedTask(StatusRuntimeException(Status.PERMISSION_DENIED)))
        }
        val given = FirestoreException("given", FirestoreErrorCode.ABORTED)
        assertSame(given, assertThrows(FirestoreException::class.java) { commit.unwrap(Helpers.failedTask(given)) })
        val other = IOException("other")
        // Any other exception is wrapped with code UNKNOWN and kept as the cause.
        val wrapped = assertThrows(FirestoreException::class.java) { commit.unwrap(Helpers.failedTask(other)) }
        assertEquals(FirestoreErrorCode.UNKNOWN, wrapped.code)
        assertSame(other, wrapped.cause)
    }

    @Test
    fun releaseCancelsRpcHandle() {
        val handle = Context.current().withCancellation()
        PigeonMessageHandler(0).release(handle)
        assertTrue(handle.isCancelled)
        assertThrows(ClassCastException::class.java) { PigeonMessageHandler(0).release("handle") }
    }

    @Test
    fun instanceCreationHandsTheReplyToTheCallback() {
        val results = ArrayList<Result<Unit>>()
        // An error list, a success list [null], and a value that isn't a list, each handed to
        // createInstance with a callback that records the Result.
        listOf(listOf("code", "message", null), listOf(null), "no list")
            .forEach { PigeonMessageHandler(0, { r: Result<Unit> -> results.add(r) }).createInstance(it) }
        val errors = results.map { it.exceptionOrNull() as WebViewError? }
        // Success yields no exception, hence the null code; a reply that isn't a list is expected
        // as a channel-error.
        assertEquals(listOf("code", null, "channel-error"), errors.map { it?.code })
        assertEquals("message", errors[0]!!.message)
    }

    @Test
    fun plainReplies() {
        assertEquals(listOf(null), call(23))
        assertEquals(listOf(null), call(24))
        assertEquals(listOf("NoSuchMethodException", "getNotificationSettings is not supported on Android", null), call(25))
    }

    @Test
    fun sendsMessageToItsTarget() {
        var received = 0
        val handler = Handler(Looper.getMainLooper()) { received = it.what; true }
        // Mode 18 replies at once, but the message is handled only when the main looper runs.
        assertEquals(listOf(null), call(18, Message.obtain(handler, 7)))
        assertEquals(0, received)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, received)
        assertEquals("NullPointerException", call(19, Message.obtain())[0])
    }

    @Test
    fun messagingTokenIsKeptUntilDeleted() {
        // Mode 21 fetches a token and repeats it until mode 22 deletes it; the next fetch then
        // differs.
        val token = call(21)[0] as String
        assertEquals(listOf(token), call(21))
        assertEquals(listOf(null), call(22))
        assertNotEquals(token, call(21)[0])
        call(22)
        val replies = ArrayList<Any?>()
        // With no token left, deleting still sends exactly one [null] reply, which the test
        // expects by the time dispatch returns.
        PigeonMessageHandler(22).dispatch(arrayListOf<Any?>()) { replies.add(it) }
        assertEquals(listOf(listOf(null)), replies)
    }

    // Mode 12 sets a document through a DocumentRequest and must reply [null].
    private fun set(path: String, data: Map<String, Any?>, merge: Boolean = false) =
        assertEquals(listOf(null), call(12, app, DocumentRequest(path, data, merge)))

    private fun read(path: String, source: Source, on: AppHandle = app) = call(3, on, path, SourceOptions(source))

    private fun error(reply: List<*>) = reply[1] as String

    @Test
    fun documentsAreSetUpdatedReadAndDeleted() {
        set("docs/a", mapOf("x" to 1L, "y" to 2L))
        set("docs/a", mapOf("y" to 3L), merge = true)
        assertEquals(listOf(null), call(13, app, DocumentRequest("docs/a", mapOf("z" to 4L))))
        val expected = CachedDocument("docs/a", mapOf("x" to 1L, "y" to 3L, "z" to 4L))
        assertEquals(listOf(expected), call(14, app, DocumentRequest("docs/a", source = Source.SERVER)))
        assertEquals(listOf(expected), read("docs/a", Source.CACHE))
        assertEquals(listOf(null), call(15, app, DocumentRequest("docs/a")))
        // The cache now marks the path as missing, so a cache read replies null instead of
        // failing.
        assertEquals(listOf(null), read("docs/a", Source.CACHE))
        assertTrue(error(call(13, app, DocumentRequest("docs/a", mapOf("z" to 5L)))).startsWith("No document to update"))
    }

    @Test
    fun batchDeletesEachPath() {
        set("batch/a", mapOf("x" to 1L))
        set("batch/b", mapOf("x" to 2L))
        assertEquals(listOf(null), call(2, app, listOf("batch/a", "batch/b")))
        // Mode 16 takes app, path, group flag, query parameters and source; nothing is left under
        // batch.
        assertEquals(listOf(listOf<Any>()), call(16, app, "batch", false, null, SourceOptions(Source.SERVER)))
    }

    @Test
    fun queriesCollectionsAndGroups() {
        set("cities/sf", mapOf("state" to "CA"))
        set("cities/la", mapOf("state" to "CA"))
        set("cities/ny", mapOf("state" to "NY"))
        set("states/ca/cities/sd", mapOf("state" to "CA"))
        val caOnly = QueryParameters(mapOf("state" to "CA"))
        val paths = { reply: List<*> -> (reply[0] as List<*>).map { (it as CachedDocument).path } }
        // With the network on, DEFAULT reads the server; ny is filtered out and paths come back
        // sorted.
        assertEquals(listOf("cities/la", "cities/sf"), paths(call(16, app, "cities", false, caOnly, SourceOptions(Source.DEFAULT))))
        // The cache holds what this instance wrote, and limit 1 keeps the first path in sort
        // order.
        assertEquals(listOf("cities/la"), paths(call(16, app, "cities", false, QueryParameters(limit = 1), SourceOptions(Source.CACHE))))
        // As a group, cities matches every collection with that id, so states/ca/cities/sd joins
        // the result.
        assertEquals(
            listOf("cities/la", "cities/sf", "states/ca/cities/sd"),
            paths(call(16, app, "cities", true, caOnly, SourceOptions(Source.SERVER))),
        )
    }

    @Test
    fun aggregatesComeInTheOrderAsked() {
        set("scores/a", mapOf("points" to 2L))
        set("scores/b", mapOf("points" to 4.5))
        set("scores/c", mapOf("name" to "none"))
        val aggregates = listOf(
            AggregateQueryData(AggregateType.AVERAGE, "points"),
            AggregateQueryData(AggregateType.COUNT),
            AggregateQueryData(AggregateType.SUM, "points"),
            AggregateQueryData(AggregateType.AVERAGE, "missing"),
        )
        val server = AggregateSource.SERVER.ordinal
        // Worked numbers: points are 2 and 4.5 and c lacks the field, so AVERAGE is 3.25, COUNT 3,
        // SUM 6.5, and AVERAGE of the missing field null.
        assertEquals(listOf(listOf(3.25, 3L, 6.5, null)), call(17, app, "scores", null, server, aggregates, false))
        // A document path is rejected, and the test expects the IllegalArgumentException to be
        // thrown by dispatch itself, not sent as a reply.
        assertThrows(IllegalArgumentException::class.java) { call(17, app, "scores/a", null, server, aggregates, false) }
    }

    @Test
    fun sourcesFollowTheNetwork() {
        set("net/seen", mapOf("x" to 1L))
        // net/never was never read or written here, so a cache read is expected to fail.
        assertTrue(error(read("net/never", Source.CACHE)).startsWith("Failed to get document from cache"))
        assertEquals(listOf(null), call(6, app))
        assertEquals("The client is offline.", error(read("net/seen", Source.SERVER)))
        assertEquals(listOf(CachedDocument("net/seen", mapOf("x" to 1L))), read("net/seen", Source.DEFAULT))

        set("net/offline", mapOf("x" to 2L))
        val other = AppHandle("other-$app")
        // The offline write is only queued, so another app's instance still finds nothing on the
        // server.
        assertEquals(listOf(null), read("net/offline", Source.SERVER, other))
        var waited: List<*>? = null
        // Mode 9 waits for pending writes, so it must stay blocked until the network returns.
        val waiting = Thread { waited = call(9, app) }.apply { start() }
        Thread.sleep(200)
        assertNull(waited)
        // Mode 7 turns the network back on, committing the queued write and waking the waiter.
        assertEquals(listOf(null), call(7, app))
        waiting.join(5000)
        assertEquals(listOf(null), waited)
        assertEquals(listOf(CachedDocument("net/offline", mapOf("x" to 2L))), read("net/offline", Source.SERVER, other))
    }

    @Test
    fun clearPersistenceAndTerminateDropWhatWasCached() {
        set("clear/a", mapOf("x" to 1L))
        assertEquals(listOf(null), call(5, app))
        assertTrue(error(read("clear/a", Source.CACHE)).startsWith("Failed to get document from cache"))
        val before = FirestoreRegistry.getFirestore(app)
        assertEquals(listOf(null), call(8, app))
        assertNotSame(before, FirestoreRegistry.getFirestore(app))
    }

    @Test
    fun indexSettingsAndLogging() {
        val firestore = FirestoreRegistry.getFirestore(app)
        assertEquals(listOf(null), call(4, app, IndexRequest.ENABLE_INDEX_AUTO_CREATION.ordinal))
        assertTrue(firestore.indexAutoCreation)
        assertEquals(listOf(null), call(10, app, """{"indexes": [{"collectionGroup": "cities"}]}"""))
        assertEquals(1, firestore.indexes!!.length())
        assertEquals("Failed to parse index configuration", error(call(10, app, "{indexes")))
        assertEquals(listOf(null), call(4, app, IndexRequest.DELETE_ALL_INDEXES.ordinal))
        assertNull(firestore.indexes)
        assertEquals(listOf(null), call(11, true))
        assertTrue(Firestore.logging)
        call(11, false)
    }
}
