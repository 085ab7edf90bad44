/*
 * STAND-IN for the tracking server's /ws-location/ws WebSocket, which can't be reached here.
 * Built on okhttp's mockwebserver and run on 127.0.0.1 by the start example and the tests; point
 * the service at it with the "ws_url" entry of its "imc_location_service_status" preferences.
 *
 * It stores each location it receives (a JSON object with numeric lat and lot) and answers as the
 * service expects: a single payload with {"type":"ack"}; an insert_batch, after storing all its
 * rows, with {"type":"ack_batch","data":{"batch_id":…}}; a batch it can't read (no batch_id, no
 * data array, or a row without numeric lat/lot) with error_batch, storing none of it; text that
 * isn't JSON, or a single payload it can't read, with {"type":"error"}.
 */
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class TrackingServerStub : Closeable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** Every location stored, in arrival order. */
    val locations = CopyOnWriteArrayList<JSONObject>()

    /** Every text frame received, stored or not. */
    val frames = CopyOnWriteArrayList<String>()

    /** While true, frames are recorded but neither stored nor answered: a server gone quiet. */
    @Volatile var silent = false

    val url: String get() = "ws://127.0.0.1:${server.port}/ws-location/ws"

    fun start(): TrackingServerStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws-location/ws") MockResponse().withWebSocketUpgrade(listener)
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Closes every open socket from the server side, as a server restart would. */
    fun closeConnections() {
        sockets.forEach { it.close(1001, "server closing") }
        sockets.clear()
    }

    override fun close() {
        closeConnections()
        server.shutdown()
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(text)
            if (silent) return
            webSocket.send(answer(text).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    private fun answer(text: String): JSONObject {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return JSONObject().put("type", "error")
        if (message.optString("action") != "insert_batch") {
            if (!readable(message)) return JSONObject().put("type", "error")
            locations.add(message)
            return JSONObject().put("type", "ack")
        }
        val batchId = message.optString("batch_id")
        val rows = message.optJSONArray("data")
        val items = rows?.let { (0 until it.length()).map { i -> it.opt(i) } }.orEmpty()
        if (batchId.isEmpty() || rows == null || items.any { it !is JSONObject || !readable(it) }) {
            return JSONObject().put("type", "error_batch").put("data", JSONObject().put("batch_id", batchId))
        }
        items.forEach { locations.add(it as JSONObject) }
        return JSONObject().put("type", "ack_batch").put("data", JSONObject().put("batch_id", batchId))
    }

    private fun readable(location: JSONObject): Boolean =
        location.optString("lat").toDoubleOrNull() != null && location.optString("lot").toDoubleOrNull() != null
}
