/*
 * Drives ImcLocationService through the harness and reads the results from the payloads the stub
 * received and from last_event and last_error in the status preferences. The tests cover the first
 * foreground notification, and the posting and smoothing of fixes with a 1 s throttle while
 * moving. They also cover rejection of bad fixes with their reason, the no-fix status and the
 * 5-minute wait of a parked device, and standing by while the realtime service runs. The readiness
 * record and the ProviderAccuracy scores are checked as well.
 */
package com.nortatia.imcvoyage

import android.app.Notification
import android.location.Location
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationPostingTest {
    private val h = ServiceHarness()

    @After
    fun tearDown() = h.close()

    @Test
    fun startsInForegroundWithGnssNotification() {
        val service = h.startLocationService()
        val notification = shadowOf(service).lastForegroundNotification
        // Before any fix the notification shows no satellites, unknown accuracy and No FIX, while
        // the details already show the 1 s interval.
        assertEquals("GNSS 0/0 sat | Akurasi ? | No FIX", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val details = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        assertTrue(details, details.startsWith("Interval: 1 detik") && details.contains("Status WS: "))
    }

    /**
     * Leaves exactly one post from one accepted fix. The tests below count from it, so a single
     * stub frame means nothing was sent after it.
     */
    private fun startAndPostFirstFix(): ImcLocationService {
        val service = h.startLocationService()
        h.waitConnected()
        service.onLocationChanged(h.gpsFix(-6.2, 106.8))
        h.waitFor("first post") { h.posted().size == 1 && h.status.getString("last_event", "") == "POST lokasi sukses" }
        return service
    }

    @Test
    fun validFixIsPostedThenMovementIsSmoothedAndThrottledToOneSecond() {
        val service = startAndPostFirstFix()
        val first = h.posted()[0]
        // Coordinates go out as strings with six decimals, and the longitude goes under the key
        // "lot".
        assertEquals("-6.200000", first.getString("lat"))
        assertEquals("106.800000", first.getString("lot"))
        assertTrue(first.getBoolean("gps_valid"))
        assertEquals(5.0, first.getDouble("gps_accuracy"), 0.01)
        assertTrue(first.has("gnss_sats_used") && first.has("gnss_avg_cn0_dbhz") && first.has("heading"))

        // 30 m north two seconds later, at 12 m/s: movement, so the 1 s interval applies.
        h.run(2)
        service.onLocationChanged(h.gpsFix(-6.19973, 106.8).apply { speed = 12f })
        h.waitFor("second post") { h.posted().size == 2 && h.status.getString("last_event", "") == "POST lokasi sukses" }
        val second = h.posted()[1]
        val lat = second.getString("lat").toDouble()
        // The value lies strictly between the two fixes, so what is posted is the filtered
        // position and not the raw second fix.
        assertTrue("smoothed between both fixes: $lat", lat > -6.2 && lat < -6.19973)
        assertTrue(second.getDouble("speed") > 0.0)
        // Only the latitude rose, so the heading is about 0, due north.
        assertEquals(0.0, second.getDouble("heading"), 1.0)

        // A fix within the same second is throttled.
        service.onLocationChanged(h.gpsFix(-6.19945, 106.8).apply { speed = 12f })
        // The clock has not run since the second post, so this fix falls within the 1 s interval.
        assertEquals("Throttle post lokasi", h.status.getString("last_event", ""))
    }

    @Test
    fun invalidFixesAreRejectedWithTheirReason() {
        val service = startAndPostFirstFix()
        h.run(2)
        // Every case is judged against the first fix, since none of them is accepted. Worked
        // numbers: -6.19730 lies about 300 m north of it and -6.19950 about 55 m north, both
        // seconds after it.
        val cases = listOf(
            h.gpsFix(-6.2, 106.8).apply { isMock = true } to "Lokasi mock ditolak",
            Location("wifi-x").apply { latitude = -6.2; longitude = 106.8; accuracy = 5f; time = h.now() } to "Provider tidak dikenal",
            h.gpsFix(-6.2, 106.8).apply { time = h.now() - 30_000 } to "Lokasi terlalu lama 30s",
            h.gpsFix(-6.2, 106.8, accuracy = 30f) to "Akurasi buruk",
            h.gpsFix(-6.2, 106.8).apply { speed = 40f } to "Kecepatan palsu",
            h.gpsFix(-6.19730, 106.8) to "Lompat ekstrem",
            h.gpsFix(-6.19950, 106.8, accuracy = 10f) to "Lompat cepat",
            h.gpsFix(Double.NaN, 106.8) to "Koordinat NaN/Infinite",
        )
        cases.forEach { (fix, reason) ->
            service.onLocationChanged(fix)
            assertEquals("Lokasi palsu ditolak", h.status.getString("last_event", ""))
            assertTrue("$reason vs ${h.status.getString("last_error", "")}", h.status.getString("last_error", "")!!.startsWith(reason))
        }
        // Only the first fix's frame reached the stub.
        assertEquals(1, h.stub.frames.size)
    }

    @Test
    fun withoutFixNoFixStatusIsPostedAndStationaryDeviceWaitsFiveMinutes() {
        val service = h.startLocationService()
        h.waitConnected()
        h.run(1)
        // With no fix a second after connecting, a status payload goes out instead, marked no-fix,
        // with neither a valid fix nor a coordinate.
        h.waitFor("no-fix status") { h.posted().size == 1 && h.status.getString("last_event", "") == "POST status GPS sukses" }
        val status = h.posted()[0]
        assertEquals("no-fix", status.getString("gps_status"))
        assertFalse(status.getBoolean("gps_valid"))
        assertFalse(status.getBoolean("gps_has_coordinate"))

        // A fix soon after is observed and cached but held back: the device is stationary.
        service.onLocationChanged(h.gpsFix(-6.2, 106.8))
        assertEquals("Posisi diam, tunggu 5 menit", h.status.getString("last_event", ""))
        // 297 s after the held fix nothing more has been posted; 3 s later the cached fix goes out
        // with a coordinate.
        h.run(297)
        assertEquals(1, h.posted().size)
        h.run(3)
        h.waitFor("post after five minutes") { h.posted().size == 2 }
        assertEquals("-6.200000", h.posted()[1].getString("lat"))
        assertTrue(h.posted()[1].getBoolean("gps_has_coordinate"))
    }

    @Test
    fun standsByWhileRealtimeRunsAndTakesOverThirtySecondsAfterItIsGone() {
        h.setRunning(ImcRealtimeLocationService::class.java)
        h.setLastKnown(h.gpsFix(-6.2, 106.8))
        h.startLocationService()
        assertEquals("Siaga: layanan realtime aktif", h.status.getString("last_ws_event", ""))
        h.run(20)
        assertTrue(h.stub.frames.isEmpty())

        // From here the realtime service is off the running list. After 15 s a realtime start
        // request is there, and running it sets realtime_service_active. No frame goes out 29 s
        // after the removal, and a post follows by 45 s.
        h.setRunning()
        h.run(15)
        val realtime = h.startedServices().last { it.component?.className == ImcRealtimeLocationService::class.java.name }
        val started = h.start(ImcRealtimeLocationService::class.java, realtime)
        assertTrue(h.app.getSharedPreferences("imc_location_mode", 0).getBoolean("realtime_service_active", false))
        assertTrue(shadowOf(started).lastForegroundNotification != null)
        h.run(14)
        assertTrue(h.stub.frames.isEmpty())
        h.run(16)
        h.setLastKnown(h.gpsFix(-6.2, 106.8))
        h.waitFor("post after takeover") { h.posted().isNotEmpty() }
    }

    @Test
    fun readinessCheckRecordsDeviceState() {
        // After 61 s the readiness record holds the granted permission, the GPS provider on and a
        // check time.
        h.startLocationService()
        h.run(61)
        val record = h.app.getSharedPreferences("imc_black_box", 0)
        assertTrue(record.getBoolean("location_permission", false))
        assertTrue(record.getBoolean("gps_enabled", false))
        assertTrue(record.getLong("readiness_checked_at", 0L) > 0L)
    }

    @Test
    fun providerAccuracyScoresLabelsFirstMatchWins() {
        val expected = mapOf(
            "BestNav:gps" to 100.0, "filtered-kalman" to 100.0, "fused-smoothed" to 90.0,
            "Fused-Network" to 80.0, "gps" to 78.0, "gnss" to 80.0, "network" to 20.0,
            "passive" to 5.0, "last-observed" to -5.0, "wifi" to 10.0,
        )
        // A label that matches more than one rule takes the first rule's score: "BestNav:gps" gets
        // 100, not the 78 of plain "gps". Scores must match exactly, and only "last-observed" is
        // negative.
        expected.forEach { (label, score) -> assertEquals(label, score, ProviderAccuracy(label), 0.0) }
    }
}
