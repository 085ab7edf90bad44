/*
 * Checks each path that brings the location service back: the restart alarm armed on destroy, the
 * watchdog alarm, boot broadcasts, system restarts with a null intent, and task removal. Each path
 * must end in a recorded start intent whose start_reason names it. The imc_restart_guard
 * preferences hold recovery reasons, counts, boot times and shutdown cleanliness, and the tests
 * read them directly. Alarms fire by sending their pending intent and idling the main looper, and
 * a recorded start is delivered to a service by hand.
 */
package com.nortatia.imcvoyage

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestartRecoveryTest {
    private val h = ServiceHarness(online = false)
    private val guard = h.app.getSharedPreferences("imc_restart_guard", 0)
    private val restartAction = "com.nortatia.imcvoyage.action.RESTART_LOCATION_SERVICE"

    @After
    fun tearDown() = h.close()

    /**
     * Takes the latest recorded start request for the service class and fails if there is none;
     * recording a start does not create the service.
     */
    private fun startedLocationService(): Intent =
        h.startedServices().last { it.component?.className == ImcLocationService::class.java.name }

    @Test
    fun restartAlarmAndBootReachBootReceiverWhichStartsTheService() {
        h.startLocationService()
        // Destroying the service arms the restart alarm five seconds ahead.
        h.destroyAll()
        val alarm = h.alarmFor(restartAction, "restart-alarm")
        assertEquals(h.now() + 5_000L, alarm.triggerAtTime)
        h.fire(alarm)
        val intent = startedLocationService()
        assertEquals("restart-alarm", intent.getStringExtra("start_reason"))
        // The recorded intent is delivered to a new instance, so the service itself writes the
        // recovery reason to the guard.
        h.start(ImcLocationService::class.java, intent)
        assertEquals("restart-alarm", guard.getString("last_recovery_reason", ""))

        h.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // A boot broadcast yields a start whose action is the boot action itself.
        h.waitFor("boot start") { startedLocationService().action == Intent.ACTION_BOOT_COMPLETED }
    }

    @Test
    fun bootReceiverWatchdogStartsTheServiceWithReasonWatchdog() {
        h.startLocationService()
        val alarm = h.alarmFor("com.nortatia.imcvoyage.action.WATCHDOG_LOCATION_SERVICE")
        // The watchdog alarm is armed five minutes after the service starts.
        assertEquals(h.now() + 5 * 60_000L, alarm.triggerAtTime)
        h.fire(alarm)
        assertEquals("watchdog", startedLocationService().getStringExtra("start_reason"))
    }

    @Test
    fun systemRestartCountsAsRecoveryOncePerInstance() {
        val service = h.create(ImcLocationService::class.java)
        // A null intent is how the system redelivers a sticky start; the second call on the same
        // instance must not count again.
        service.onStartCommand(null, 0, 1)
        service.onStartCommand(null, 0, 2)
        assertEquals(1, guard.getInt("recovery_count", 0))
        assertEquals("system-restart", guard.getString("last_recovery_reason", ""))
        // A new instance counts once more, bringing the total to 2.
        h.create(ImcLocationService::class.java).onStartCommand(null, 0, 1)
        assertEquals(2, guard.getInt("recovery_count", 0))
    }

    @Test
    fun powerEventsAreRoutedToRestartGuard() {
        h.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        h.waitFor("boot recorded") { guard.contains("last_boot_at") }
        assertFalse("a boot without a shutdown before it", guard.getBoolean("last_shutdown_clean", true))
        // Moves the clock one second so the next boot's timestamp differs from this one.
        h.run(1)

        h.app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        h.waitFor("shutdown recorded") { guard.getBoolean("last_shutdown_clean", false) }
        h.run(1)
        h.app.sendBroadcast(Intent("com.htc.intent.action.QUICKBOOT_POWERON"))
        // A last_boot_at equal to now shows the second boot was recorded, not left over from the
        // first.
        h.waitFor("boot after shutdown recorded") { guard.getLong("last_boot_at", 0L) == h.now() }
        assertTrue(guard.getBoolean("last_shutdown_clean", false))

        // Snapshot proving that an unrelated action and an empty intent change nothing in the
        // guard.
        val before = guard.all
        DeviceShutdownReceiver().onReceive(h.app, Intent(Intent.ACTION_SCREEN_OFF))
        DeviceShutdownReceiver().onReceive(h.app, Intent())
        assertEquals(before, guard.all)
    }

    @Test
    fun removingTheTaskStartsTheServiceAgainAndArmsTheRestartAlarm() {
        val service = h.startLocationService()
        // Removing the task restarts the service directly and also arms the restart alarm one
        // second ahead.
        service.onTaskRemoved(null)
        assertEquals("task-removed", startedLocationService().getStringExtra("start_reason"))
        assertEquals(h.now() + 1_000L, h.alarmFor(restartAction, "restart-alarm").triggerAtTime)
    }
}
