package app.pigeon

import enums.*
import firestore.Firestore
import messages.*
import model.CachedDocument
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreChannelsTest {
    private val app = AppHandle(toString())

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
        assertEquals(listOf(null), read("docs/a", Source.DEFAULT))
        assertEquals(listOf(null), read("docs/a", Source.CACHE))
        assertTrue(error(call(13, app, DocumentRequest("docs/a", mapOf("z" to 5L)))).startsWith("No document to update"))
    }

    @Test
    fun batchDeletesEachPath() {
        set("batch/a", mapOf("x" to 1L))
        set("batch/b", mapOf("x" to 2L))
        assertEquals(listOf(null), call(2, app, listOf("batch/a", "batch/b")))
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
        assertEquals(listOf("cities/la", "cities/sf"), paths(call(16, app, "cities", false, caOnly, SourceOptions(Source.DEFAULT))))
        assertEquals(listOf("cities/la"), paths(call(16, app, "cities", false, QueryParameters(limit = 1), SourceOptions(Source.CACHE))))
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
        assertEquals(listOf(listOf(3.25, 3L, 6.5, null)), call(17, app, "scores", null, server, aggregates, false))
        assertThrows(IllegalArgumentException::class.java) { call(17, app, "scores/a", null, server, aggregates, false) }
    }

    @Test
    fun sourcesFollowTheNetwork() {
        set("net/seen", mapOf("x" to 1L))
        assertTrue(error(read("net/never", Source.CACHE)).startsWith("Failed to get document from cache"))
        assertEquals(listOf(null), call(6, app))
        assertEquals("The client is offline.", error(read("net/seen", Source.SERVER)))
        assertEquals(listOf(CachedDocument("net/seen", mapOf("x" to 1L))), read("net/seen", Source.DEFAULT))

        set("net/offline", mapOf("x" to 2L))
        val other = AppHandle("other-$app")
        assertEquals(listOf(null), read("net/offline", Source.SERVER, other))
        var waited: List<*>? = null
        val waiting = Thread { waited = call(9, app) }.apply { start() }
        Thread.sleep(200)
        assertNull(waited)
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
