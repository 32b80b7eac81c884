package app.pigeon

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import common.Helpers
import contexts.TransportContextInfo
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import io.grpc.*
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import model.CachedDocument
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import priorities.Priority
import tasks.CompletableTask

fun call(mode: Int, vararg args: Any?): List<*> {
    val replies = LinkedBlockingQueue<List<*>>()
    PigeonMessageHandler(mode).dispatch(arrayListOf(*args)) { replies.put(it as List<*>) }
    return replies.poll(5, TimeUnit.SECONDS)!!
}

fun assertCode(code: FirestoreErrorCode, work: () -> Any?) =
    assertEquals(code, assertThrows(FirestoreException::class.java) { work() }.code)

@RunWith(RobolectricTestRunner::class)
class PigeonMessageHandlerTest {
    @Test
    fun listsTransportContextsWithStoredEvents() {
        val db = SQLiteDatabase.create(null)
        javaClass.getResource("/schema.sql")!!.readText().split(';').filter { it.isNotBlank() }.forEach(db::execSQL)
        val extras = Base64.encodeToString("extras".toByteArray(), 0)
        listOf(arrayOf<Any?>(1, "cct", 2, extras), arrayOf<Any?>(2, "log", 0, null), arrayOf<Any?>(3, "idle", 1, null))
            .forEach { db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", it) }
        listOf(1, 1, 2).forEach { db.execSQL("INSERT INTO events (context_id) VALUES (?)", arrayOf(it)) }

        @Suppress("UNCHECKED_CAST")
        val contexts = (PigeonMessageHandler(0).apply(db) as List<TransportContextInfo>).sortedBy { it.backendName }
        assertEquals(listOf("cct", "log"), contexts.map { it.backendName })
        assertEquals(listOf(Priority.HIGHEST, Priority.DEFAULT), contexts.map { it.priority })
        assertEquals("extras", String(contexts[0].extras!!))
        assertNull(contexts[1].extras)
    }

    @Test
    fun cacheReadGivesFoundOrKnownMissingElseUnavailable() {
        val found = CachedDocument("c/found", mapOf("a" to 1))
        assertSame(found, PigeonMessageHandler(0).unwrap(Helpers.completedTask(found)))
        assertNull(PigeonMessageHandler(0).unwrap(Helpers.completedTask(CachedDocument("c/gone", null, true))))
        assertCode(FirestoreErrorCode.UNAVAILABLE) {
            PigeonMessageHandler(0).unwrap(Helpers.completedTask(CachedDocument("c/unknown", null)))
        }
    }

    @Test
    fun continuationDropsResultAndKeepsException() {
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
        assertCode(FirestoreErrorCode.NOT_FOUND) { commit.unwrap(Helpers.failedTask(StatusException(Status.NOT_FOUND))) }
        assertCode(FirestoreErrorCode.PERMISSION_DENIED) {
            commit.unwrap(Helpers.failedTask(StatusRuntimeException(Status.PERMISSION_DENIED)))
        }
        val given = FirestoreException("given", FirestoreErrorCode.ABORTED)
        assertSame(given, assertThrows(FirestoreException::class.java) { commit.unwrap(Helpers.failedTask(given)) })
        val other = IOException("other")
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
    fun plainReplies() {
        assertEquals(listOf(null), call(23))
        assertEquals(listOf(null), call(24))
        assertEquals(listOf("NoSuchMethodException", "getNotificationSettings is not supported on Android", null), call(25))
    }

    @Test
    fun sendsMessageToItsTarget() {
        var received = 0
        val handler = Handler(Looper.getMainLooper()) { received = it.what; true }
        assertEquals(listOf(null), call(18, Message.obtain(handler, 7)))
        assertEquals(0, received)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, received)
        assertEquals("NullPointerException", call(19, Message.obtain())[0])
    }

    @Test
    fun messagingTokenIsIssuedThenKept() {
        val token = call(21)[0] as String
        assertEquals(listOf(token), call(21))
    }

    @Test
    fun deletedMessagingTokenIsReplaced() {
        val token = call(21)[0]
        assertEquals(listOf(null), call(22))
        assertNotEquals(token, call(21)[0])
        call(22)
        val replies = ArrayList<Any?>()
        PigeonMessageHandler(22).dispatch(arrayListOf<Any?>()) { replies.add(it) }
        assertEquals(listOf(listOf(null)), replies)
    }
}
