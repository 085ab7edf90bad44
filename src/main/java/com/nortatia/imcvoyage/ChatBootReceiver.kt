/*
 * Keeps the chat service alive. Boot, package-replaced, restart and doze-wakeup broadcasts start
 * ImcChatService and arm a one-shot watchdog alarm. Each watchdog broadcast checks whether the
 * service is running and whether its connection looks stale, restarts the service if needed and
 * re-arms itself. Staleness is judged from connection state and timestamps in the
 * "imc_chat_service_status" preferences. The watchdog is re-armed on a short interval while
 * connecting and on a longer one once healthy.
 */
package com.nortatia.imcvoyage

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.ContextCompat
import util.AlarmHelper

class ChatBootReceiver : BroadcastReceiver() {
    /**
     * The reason travels as an extra so the started service can tell what woke it. From Android O
     * on, a background app must use startForegroundService.
     */
    private fun startChatService(context: Context, startReason: String) {
        val serviceIntent = Intent(context, ImcChatService::class.java).apply {
            putExtra(EXTRA_START_REASON, startReason)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Every received broadcast is stamped here, even an action that is ignored below.
        getStatusPrefs(context).edit().putLong("last_watchdog_at", System.currentTimeMillis()).apply()

        val serviceRunning = isServiceRunning(context)
        // Staleness is only read when the service is running; when it is down, this stays false.
        val connectionStale = serviceRunning && isConnectionStale(context)
        // The watchdog reschedules itself and restarts the service when it is down or its socket went stale.
        if (action == ACTION_WATCHDOG) {
            if (serviceRunning && !connectionStale) {
                // Worked numbers: minOf(35_000, 45_000) = 35_000, so a healthy connection is
                // rechecked every 35 s.
                scheduleWatchdog(context, minOf(CONNECTED_WATCHDOG_INTERVAL_MS, HEARTBEAT_INTERVAL_MS * 3))
            } else if (serviceRunning && connectionStale) {
                // Starting an already running service delivers a new start intent to it rather
                // than creating a second instance.
                startChatService(context, "watchdog")
                scheduleWatchdog(context, CONNECTING_WATCHDOG_INTERVAL_MS)
            } else {
                startChatService(context, "watchdog")
                scheduleWatchdog(context, CONNECTING_WATCHDOG_INTERVAL_MS)
            }
            // Returning here keeps a watchdog broadcast out of the start-action check below.
            return
        }

        val shouldStart = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == ACTION_RESTART ||
            action == ACTION_DOZE_WAKEUP
        if (!shouldStart) return

        // An explicit reason extra wins over the action-derived default, and boot or
        // package-replaced broadcasts fall back to "normal".
        val startReason = intent.getStringExtra(EXTRA_START_REASON)
            ?: when (action) {
                ACTION_RESTART -> "restart_alarm"
                ACTION_DOZE_WAKEUP -> "doze_wakeup"
                else -> "normal"
            }

        startChatService(context, startReason)
        // The first check comes 15 s after start, the interval used while a connection is being
        // established.
        scheduleWatchdog(context, CONNECTING_WATCHDOG_INTERVAL_MS)
    }

    companion object {
        private const val EXTRA_START_REASON = "extra_start_reason"
        private const val ACTION_WATCHDOG = "com.nortatia.imcvoyage.action.WATCHDOG_CHAT_SERVICE"
        private const val ACTION_RESTART = "com.nortatia.imcvoyage.action.RESTART_CHAT_SERVICE"
        private const val ACTION_DOZE_WAKEUP = "com.nortatia.imcvoyage.action.DOZE_WAKEUP_CHAT"
        private const val CONNECTING_WATCHDOG_INTERVAL_MS = 15_000L
        private const val CONNECTED_WATCHDOG_INTERVAL_MS = 35_000L
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
        private const val PREFS_NAME = "imc_chat_service_status"
        private const val PREF_LAST_CONNECT_AT = "last_connect_at"
        private const val PREF_WS_STATE = "ws_state"
        private const val PREF_LAST_WS_OPEN_AT = "last_ws_open_at"
        private const val PREF_LAST_WS_MESSAGE_AT = "last_ws_message_at"
        private const val PREF_LAST_WS_CLOSE_AT = "last_ws_close_at"
        private const val PREF_LAST_WS_FAILURE_AT = "last_ws_failure_at"
        private const val PREF_LAST_WS_ERROR = "last_ws_error"
        /**
         * A fixed request code with the same intent makes each scheduleWatchdog call replace the
         * pending alarm instead of adding another.
         */
        private const val WATCHDOG_REQUEST_CODE = 9303

        private fun getStatusPrefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * The match is by class name only, so any running ImcChatService entry counts as running.
         */
        private fun isServiceRunning(context: Context): Boolean =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(Int.MAX_VALUE)
                .any { it.service.className == ImcChatService::class.java.name }

        // A connection counts as stale when its recorded state has not progressed within its timeout.
        private fun isConnectionStale(context: Context): Boolean {
            val now = System.currentTimeMillis()
            val prefs = getStatusPrefs(context)
            val state = prefs.getString(PREF_WS_STATE, "disconnected") ?: "disconnected"
            if (state == "connected") {
                val lastMessageAt = prefs.getLong(PREF_LAST_WS_MESSAGE_AT, 0L)
                val lastOpenAt = prefs.getLong(PREF_LAST_WS_OPEN_AT, 0L)
                val lastError = prefs.getString(PREF_LAST_WS_ERROR, "").orEmpty()
                // A zero timestamp means never recorded and is skipped. Example: state
                // "connected", no message yet, opened 31_000 ms ago, so 31_000 > 30_000 and the
                // connection is stale.
                if (lastMessageAt <= 0L && lastOpenAt > 0L && (now - lastOpenAt) > 30_000L) {
                    return true
                }
                if (lastMessageAt > 0L && (now - lastMessageAt) > 60_000L) {
                    return true
                }
                // A recorded send failure marks a "connected" socket stale regardless of
                // timestamps.
                if (lastError.contains("send-returned-false", ignoreCase = true)) {
                    return true
                }
            }
            if (state == "connecting") {
                val lastConnectAt = prefs.getLong(PREF_LAST_CONNECT_AT, 0L)
                // The state is stuck in "connecting" once more than 30 s have passed since the
                // last connect attempt.
                if (lastConnectAt > 0L && (now - lastConnectAt) > 30_000L) {
                    return true
                }
            }
            if (state == "disconnected") {
                // The later of close and failure is used; a drop 20_000 ms ago exceeds 15_000, so
                // the connection is stale.
                val lastDropAt = maxOf(
                    prefs.getLong(PREF_LAST_WS_CLOSE_AT, 0L),
                    prefs.getLong(PREF_LAST_WS_FAILURE_AT, 0L),
                )
                if (lastDropAt > 0L && (now - lastDropAt) > 15_000L) {
                    return true
                }
            }
            // Unknown states, or states with no recorded timestamps, are never treated as stale.
            return false
        }

        fun scheduleWatchdog(context: Context, delayMs: Long = CONNECTING_WATCHDOG_INTERVAL_MS) {
            // Without an AlarmManager, nothing is scheduled and the watchdog chain stops.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, ChatBootReceiver::class.java).apply {
                action = ACTION_WATCHDOG
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                WATCHDOG_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
            )
            // The trigger time is wall-clock milliseconds, now plus delayMs.
            val triggerAt = System.currentTimeMillis() + delayMs
            AlarmHelper.scheduleExact(alarmManager, triggerAt, pendingIntent)
        }
    }
}
