/*
 * Checks ChatBootReceiver through the harness, reading the chat state from the
 * "imc_chat_service_status" preferences. The first test sends each start broadcast in turn and
 * expects one more ImcChatService start, with the mapped extra_start_reason and a watchdog alarm
 * 15 s ahead. The second writes a chat state and fires the watchdog alarm. It expects a restart
 * only when the state looks stale or failed, or when the service is not among the running ones;
 * otherwise the watchdog is re-armed 35 s ahead.
 */
package com.nortatia.imcvoyage

import android.app.Service
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatBootReceiverTest {
    private val h = ServiceHarness(online = false)
    private val chat = h.app.getSharedPreferences("imc_chat_service_status", 0)
    private val watchdogAction = "com.nortatia.imcvoyage.action.WATCHDOG_CHAT_SERVICE"

    @After
    fun tearDown() = h.close()

    private fun chatStarts() = h.startedServices().filter { it.component?.className == ImcChatService::class.java.name }

    /**
     * Milliseconds from the harness clock to the armed chat watchdog; the tests expect 15 000
     * after a start and 35 000 after a healthy check.
     */
    private fun watchdogDelay() = h.alarmFor(watchdogAction).triggerAtTime - h.now()

    @Test
    fun startBroadcastsStartTheChatServiceWithTheirReasonAndArmTheWatchdog() {
        val cases = listOf(
            Intent(Intent.ACTION_BOOT_COMPLETED) to "normal",
            Intent(Intent.ACTION_MY_PACKAGE_REPLACED) to "normal",
            Intent("com.nortatia.imcvoyage.action.RESTART_CHAT_SERVICE") to "restart_alarm",
            Intent("com.nortatia.imcvoyage.action.DOZE_WAKEUP_CHAT") to "doze_wakeup",
            Intent("com.nortatia.imcvoyage.action.DOZE_WAKEUP_CHAT").putExtra("extra_start_reason", "manual") to "manual",
        )
        cases.forEachIndexed { i, (intent, reason) ->
            h.app.sendBroadcast(intent)
            h.waitFor("chat start ${i + 1}") { chatStarts().size == i + 1 }
            // In the last case an extra_start_reason on the broadcast wins over the reason its
            // action maps to: "manual" rather than "doze_wakeup".
            assertEquals(reason, chatStarts().last().getStringExtra("extra_start_reason"))
            assertEquals(15_000L, watchdogDelay())
        }
        val service = h.start(ImcChatService::class.java, chatStarts().last())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(Service.START_STICKY, service.onStartCommand(chatStarts().last(), 0, 2))

        h.run(1)
        // An unlisted action must start nothing, so the count stays at the five starts above,
        // while last_watchdog_at is expected to hold the current time.
        ChatBootReceiver().onReceive(h.app, Intent("com.example.UNLISTED"))
        assertEquals(h.now(), chat.getLong("last_watchdog_at", 0L))
        assertEquals(5, chatStarts().size)
    }

    @Test
    fun watchdogReArmsWhenHealthyAndRestartsWhenDownOrStale() {
        val now = h.now()
        fun fireWatchdog(state: Map<String, Any>): Boolean {
            // The whole status is replaced, strings as strings and everything else as Long, and
            // written with commit so it is stored before the alarm fires.
            chat.edit().clear().apply {
                state.forEach { (key, value) -> if (value is String) putString(key, value) else putLong(key, value as Long) }
            }.commit()
            val before = chatStarts().size
            ChatBootReceiver.scheduleWatchdog(h.app, 1L)
            h.fire(h.alarmFor(watchdogAction))
            return chatStarts().size > before
        }
        val healthy = mapOf("ws_state" to "connected", "last_ws_open_at" to now - 40_000L, "last_ws_message_at" to now - 5_000L)
        h.setRunning(ImcChatService::class.java)
        // Running and healthy (open 40 s, last message 5 s ago): no restart, and the next check
        // comes in 35 s.
        assertTrue(!fireWatchdog(healthy))
        assertEquals(35_000L, watchdogDelay())

        val stale = listOf(
            mapOf("ws_state" to "connected", "last_ws_open_at" to now - 31_000L),
            mapOf("ws_state" to "connected", "last_ws_open_at" to now - 90_000L, "last_ws_message_at" to now - 61_000L),
            healthy + ("last_ws_error" to "Send-Returned-False on ping"),
            mapOf("ws_state" to "connecting", "last_connect_at" to now - 31_000L),
            mapOf("ws_state" to "disconnected", "last_ws_close_at" to now - 20_000L, "last_ws_failure_at" to now - 16_000L),
        )
        // Each of these states restarts the service with reason "watchdog" even though it counts
        // as running: open 31 s with no message, a last message 61 s old, a recorded error,
        // connecting for 31 s, or a failure after a close.
        stale.forEach { state ->
            assertTrue(state.toString(), fireWatchdog(state))
            assertEquals("watchdog", chatStarts().last().getStringExtra("extra_start_reason"))
            assertEquals(15_000L, watchdogDelay())
        }
        // A close 10 s ago with no failure recorded is not restarted.
        assertTrue(!fireWatchdog(mapOf("ws_state" to "disconnected", "last_ws_close_at" to now - 10_000L)))

        // With no service running, even the healthy state restarts the service and arms the 15 s
        // watchdog.
        h.setRunning()
        assertTrue(fireWatchdog(healthy))
        assertEquals(15_000L, watchdogDelay())
    }
}
