/*
 * Sends a fixed sequence of calls (set a city, read it, query the collection, sum population,
 * fetch a token) and only prints the replies, asserting nothing.
 */
package example

import app.pigeon.PigeonMessageHandler
import enums.*
import java.util.concurrent.LinkedBlockingQueue
import messages.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Does the host's part: creates the handler for a mode, sends it an argument list and prints the reply.
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private fun send(mode: Int, vararg args: Any?) {
        val replies = LinkedBlockingQueue<Any?>()
        PigeonMessageHandler(mode).dispatch(arrayListOf(*args)) { replies.put(it) }
        // take waits without a timeout, so a mode that never replies hangs here.
        println("mode $mode replies ${replies.take()}")
    }

    @Test
    fun run() {
        val app = AppHandle("example")
        send(12, app, DocumentRequest("cities/sf", mapOf("name" to "San Francisco", "population" to 870000L)))
        send(3, app, "cities/sf", SourceOptions(Source.DEFAULT))
        send(16, app, "cities", false, null, SourceOptions(Source.SERVER))
        // 0 is the ordinal of SERVER, AggregateSource's only value.
        send(17, app, "cities", null, 0, listOf(AggregateQueryData(AggregateType.SUM, "population")), false)
        send(21)
    }
}
