/*
 * Keeps the location service alive, as ChatBootReceiver does for the chat service. Boot,
 * package-replaced, restart, doze-wakeup and its own watchdog broadcasts start ImcLocationService,
 * handing on the action and the start_reason extra so that onStartCommand derives its start
 * reason as written there.
 */
package com.nortatia.imcvoyage

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import util.AlarmHelper

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in START_ACTIONS) return
        val serviceIntent = Intent(context, ImcLocationService::class.java).setAction(action)
        intent.getStringExtra(EXTRA_START_REASON)?.let { serviceIntent.putExtra(EXTRA_START_REASON, it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    companion object {
        private const val EXTRA_START_REASON = "start_reason"
        private const val ACTION_WATCHDOG = "com.nortatia.imcvoyage.action.WATCHDOG_LOCATION_SERVICE"
        private val START_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "com.nortatia.imcvoyage.action.RESTART_LOCATION_SERVICE",
            "com.nortatia.imcvoyage.action.DOZE_WAKEUP_LOCATION",
            ACTION_WATCHDOG,
        )
        private const val WATCHDOG_REQUEST_CODE = 9005
        private const val WATCHDOG_INTERVAL_MS = 5 * 60_000L

        /**
         * Arms one exact alarm 5 minutes ahead that comes back here as the watchdog action and
         * starts the service with start_reason "watchdog". The fixed request code makes each call
         * replace the pending alarm, and the service calls this again on every start, so the chain
         * goes on while the service lives and brings it back once it is gone.
         */
        fun scheduleWatchdog(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, BootReceiver::class.java).apply {
                action = ACTION_WATCHDOG
                putExtra(EXTRA_START_REASON, "watchdog")
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                WATCHDOG_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
            )
            AlarmHelper.scheduleExact(alarmManager, System.currentTimeMillis() + WATCHDOG_INTERVAL_MS, pendingIntent)
        }
    }
}
