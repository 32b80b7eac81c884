// Stand-in for the Firestore client library and its server: an in-memory server shared by every
// instance, and each instance's own cache, pending writes, network switch and index settings.
package firestore

import app.pigeon.PigeonMessageHandler
import common.Helpers
import enums.Source
import model.CachedDocument
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

typealias Data = Map<String, Any?>

class Firestore {
    // Path -> data as last read or written; null marks a path known to be missing.
    private val cache = HashMap<String, Data?>()
    private val pending = ArrayList<Pair<List<String>, (Data?) -> Data?>>()
    private var online = true
    var indexAutoCreation = false
    var indexes: JSONArray? = null

    private fun local(source: Source) = source == Source.CACHE || source == Source.DEFAULT && !online

    private fun <T> onServer(work: (HashMap<String, Data>) -> T): T {
        if (!online) throw FirestoreException("The client is offline.", FirestoreErrorCode.UNAVAILABLE)
        return synchronized(server) { work(server) }
    }

    private fun read(path: String, local: Boolean): CachedDocument? {
        if (local) {
            val cached = CachedDocument(path, cache[path], cache[path] == null && path in cache)
            return PigeonMessageHandler(0).unwrap(Helpers.completedTask(cached)) as CachedDocument?
        }
        val data = onServer { it[path] }
        cache[path] = data
        return data?.let { CachedDocument(path, it) }
    }

    @Synchronized
    fun get(path: String, source: Source): CachedDocument? {
        log("get $path from $source")
        return read(path, local(source))
    }

    // The documents whose paths match, in path order.
    @Synchronized
    fun query(source: Source, match: (String) -> Boolean): List<CachedDocument> {
        log("query from $source")
        val local = local(source)
        val paths = if (local) cache.keys.toList() else onServer { it.keys.toList() }
        return paths.filter(match).sorted().mapNotNull { read(it, local) }
    }

    fun set(path: String, data: Data, merge: Boolean) = write(listOf(path)) { if (merge && it != null) it + data else data }

    fun update(path: String, data: Data) =
        write(listOf(path)) { (it ?: throw FirestoreException("No document to update: $path", FirestoreErrorCode.NOT_FOUND)) + data }

    fun delete(paths: List<String>) = write(paths) { null }

    // Online, a write reaches the server at once; offline, it stays in the cache as pending.
    @Synchronized
    private fun write(paths: List<String>, change: (Data?) -> Data?) {
        log("write $paths")
        if (online) return commit(paths, change)
        paths.forEach { cache[it] = change(cache[it]) }
        pending += paths to change
    }

    private fun commit(paths: List<String>, change: (Data?) -> Data?) = synchronized(server) {
        paths.associateWith { change(server[it]) }.forEach { (path, data) ->
            if (data == null) server.remove(path) else server[path] = data
            cache[path] = data
        }
    }

    @Synchronized
    fun disableNetwork() {
        online = false
    }

    @Synchronized
    fun enableNetwork() {
        online = true
        pending.forEach { (paths, change) -> runCatching { commit(paths, change) } }
        pending.clear()
        (this as Object).notifyAll()
    }

    @Synchronized
    fun waitForPendingWrites() {
        // Blocks the calling thread until pending writes commit, unlike the library, whose
        // waitForPendingWrites returns a Task at once.
        while (pending.isNotEmpty()) (this as Object).wait()
    }

    // Clears the cache whenever called and keeps pending writes, unlike the library, which fails
    // unless the instance is terminated or not yet started.
    @Synchronized
    fun clearPersistence() = cache.clear()

    @Synchronized
    fun setIndexConfiguration(json: String) {
        indexes = try {
            JSONObject(json).getJSONArray("indexes")
        } catch (e: JSONException) {
            throw FirestoreException("Failed to parse index configuration", FirestoreErrorCode.INVALID_ARGUMENT, e)
        }
    }

    private fun log(operation: String) {
        if (logging) println("Firestore: $operation")
    }

    companion object {
        /**
         * One process-wide map acts as the backend for every instance, unlike the library, which
         * talks to the Firestore service.
         */
        private val server = HashMap<String, Data>()

        @Volatile
        var logging = false
    }
}
