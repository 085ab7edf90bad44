/*
 * Drives the location service against the local tracking server with simulated connectivity. The
 * tests check that a fix made offline is queued and later sent as an insert_batch frame, and that
 * refused batches and unacknowledged payloads stay in or return to the queue. They also check that
 * an idle socket is replaced only after a quiet minute, that the legacy preference queue is
 * imported, and that a refused connection backs off. Results are read from the service's status
 * preferences, the server's recorded frames and stored locations, and private fields of the
 * service.
 */
package com.nortatia.imcvoyage

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    /**
     * Starts offline, so a test must call setOnline(true) before the service can reach the server;
     * JUnit builds a new instance, and so a new harness, for each test method.
     */
    private val h = ServiceHarness(online = false)

    @After
    fun tearDown() = h.close()

    /**
     * Looked up on each call rather than kept, because the harness clears the singleton's instance
     * field when it is built.
     */
    private fun queue() = OfflineLocationQueue.getInstance(h.app)

    /**
     * Parses every recorded frame, answered or not, and keeps only batch sends, so single-payload
     * frames drop out.
     */
    private fun batches() = h.stub.frames.map { JSONObject(it) }.filter { it.optString("action") == "insert_batch" }

    @Test
    fun fixSentWhileOfflineIsQueuedThenSentAsAcknowledgedBatch() {
        val service = h.startLocationService()
        service.onLocationChanged(h.gpsFix(-6.2, 106.8))
        // The fix is queued instead of sent because the network has no internet capability; the
        // wait polls the counter the service publishes.
        h.waitFor("payload queued") { h.status.getInt("pending_queue_count", 0) == 1 }
        assertEquals("disconnected", h.status.getString("ws_state", ""))

        h.setOnline(true)
        // Eight simulated seconds give the service time to see the network and flush; the exact
        // delay is not asserted.
        h.run(8)
        h.waitFor("queue drained") { queue().pendingCount() == 0 && h.status.getInt("pending_queue_count", -1) == 0 }
        val batch = batches().single()
        val row = batch.getJSONArray("data").getJSONObject(0)
        assertEquals("-6.200000", row.getString("lat"))
        assertTrue(row.getBoolean("offline_queued"))
        // A single stored location shows the fix reached the server once, inside the batch, and
        // not also as a single payload.
        assertEquals(1, h.posted().size)
    }

    @Test
    fun errorBatchLeavesRowsQueuedForALaterFlush() {
        // The lat value is not numeric, so the server answers error_batch and stores nothing from
        // the batch.
        queue().enqueue("""{"lat":"unknown","lot":"106.8"}""", "location")
        h.setOnline(true)
        val service = h.startLocationService()
        val tracker = h.field(service, "batchTracker") as util.BatchAckTracker
        // A recorded frame plus a tracker with no pending batches marks that the error_batch
        // answer has been handled.
        h.waitFor("batch refused") { h.stub.frames.isNotEmpty() && tracker.pendingBatchCount() == 0 }
        // Counted now so the later wait can tell a retry apart as a new batch frame.
        val refused = batches().size
        assertEquals(1, queue().pendingCount())
        h.run(6)
        h.waitFor("batch sent again") { batches().size > refused }
        // The retry carries the same rows, and the server refuses it again, so the row is still
        // queued afterwards.
        assertEquals(batches()[0].getJSONArray("data").toString(), batches().last().getJSONArray("data").toString())
        assertEquals(1, queue().pendingCount())
    }

    @Test
    fun unacknowledgedPayloadsAreRequeuedWhenTheSocketCloses() {
        h.setOnline(true)
        val service = h.startLocationService()
        h.waitConnected()
        // Silent mode records frames but sends no ack, leaving the next payload in flight and
        // unacknowledged.
        h.stub.silent = true
        service.onLocationChanged(h.gpsFix(-6.2, 106.8))
        h.waitFor("single payload sent") { h.stub.frames.size == 1 }

        // The server-side close must move the unacknowledged payload back into the queue and set
        // nextConnectAt for a reconnect.
        h.stub.closeConnections()
        h.waitFor("payload requeued and reconnect scheduled") {
            queue().pendingCount() == 1 && h.status.getString("ws_state", "") == "disconnected" &&
                h.field(service, "nextConnectAt") as Long > 0L
        }
        h.stub.silent = false
        h.run(4)
        h.waitFor("requeued payload acknowledged") { queue().pendingCount() == 0 }
        val stored = h.posted().single()
        assertEquals("-6.200000", stored.getString("lat"))
        // Having gone back through the queue, the stored row carries the offline_queued flag.
        assertTrue(stored.getBoolean("offline_queued"))
    }

    @Test
    fun socketReplacedAfterAMinuteIdleIsNotTakenForStaleAtOnce() {
        h.setOnline(true)
        val service = h.startLocationService()
        h.waitConnected()
        h.run(1)
        h.waitFor("no-fix status sent") { h.status.getString("last_event", "") == "POST status GPS sukses" }
        val idle = h.field(service, "webSocket")
        // Standing still, the next post is minutes away: the socket is replaced once it has been
        // quiet for a minute, and the new one must then get its own minute.
        h.run(75)
        // Seventy-five seconds passes the one-minute quiet limit, so a different socket object
        // must be open and ready.
        h.waitFor("new socket open") { h.field(service, "webSocket").let { it != null && it !== idle } && h.field(service, "wsReady") == true }
        val reopened = h.field(service, "webSocket")
        h.run(20)
        // Twenty more seconds is under a minute for the new socket; if its quiet time were counted
        // from the old socket's last traffic, it would already be over a minute.
        assertTrue(reopened === h.field(service, "webSocket"))
    }

    @Test
    fun legacyPreferenceQueueIsImportedOnceAndSent() {
        val legacy = h.app.getSharedPreferences("imc_location_queue", 0)
        // commit writes the two legacy rows synchronously, before the service starts and reads
        // them.
        legacy.edit().putString("pending_payloads", """[{"lat":"-6.100000","lot":"106.700000"},{"lat":"-6.110000","lot":"106.710000"}]""").commit()
        h.setOnline(true)
        h.startLocationService()
        h.waitFor("legacy rows acknowledged") { h.posted().size == 2 && queue().pendingCount() == 0 }
        // Stored order matches the order of the legacy array.
        assertEquals(listOf("-6.100000", "-6.110000"), h.posted().map { it.getString("lat") })
        // The legacy key is removed after import, so a later start cannot import the rows a second
        // time.
        assertTrue(!legacy.contains("pending_payloads"))
    }

    @Test
    fun refusedConnectionIsClassifiedAndBacksOffFifteenSeconds() {
        // With the server shut down, every connection attempt is refused.
        h.stub.close()
        h.setOnline(true)
        val service = h.startLocationService()
        // The start may open a second socket; the backoff is read once a refusal is fully recorded.
        h.waitFor("refusal recorded") {
            h.status.getString("ws_state", "") == "disconnected" &&
                h.status.getString("last_ws_error", "")!!.contains("kind=SERVER_DOWN_OR_BLOCKED") &&
                h.field(service, "nextConnectAt") as Long > 0L
        }
        // The clock moves only through run(), so nextConnectAt minus now is exactly the backoff:
        // 15,000 ms.
        assertEquals(15_000L, h.field(service, "nextConnectAt") as Long - h.now())
        assertTrue(h.status.getString("last_ws_event", "")!!.startsWith("SERVER TIDAK MERESPON (ECONNREFUSED)"))
    }
}
