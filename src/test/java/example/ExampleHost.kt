package example

import app.pigeon.PigeonMessageHandler
import enums.AggregateSource
import enums.AggregateType
import enums.Source
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import messages.AggregateQueryData
import messages.AppHandle
import messages.DocumentRequest
import messages.SourceOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Does the host's part: creates the handler for a mode, sends it an argument list and prints the reply.
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private fun send(mode: Int, vararg args: Any?) {
        val replies = LinkedBlockingQueue<Any?>()
        PigeonMessageHandler(mode).dispatch(arrayListOf(*args)) { replies.put(it) }
        println("mode $mode replies ${replies.poll(5, TimeUnit.SECONDS)}")
    }

    @Test
    fun run() {
        val app = AppHandle("example")
        send(12, app, DocumentRequest("cities/sf", mapOf("name" to "San Francisco", "population" to 870000L)))
        send(12, app, DocumentRequest("cities/la", mapOf("name" to "Los Angeles", "population" to 3900000L)))
        send(3, app, "cities/sf", SourceOptions(Source.DEFAULT))
        send(16, app, "cities", false, null, SourceOptions(Source.SERVER))
        val aggregates = listOf(AggregateQueryData(AggregateType.COUNT), AggregateQueryData(AggregateType.SUM, "population"))
        send(17, app, "cities", null, AggregateSource.SERVER.ordinal, aggregates, false)
        send(21)
    }
}
