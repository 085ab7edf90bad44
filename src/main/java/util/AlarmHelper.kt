/*
 * Arms the exact wake-up alarms of the restart and watchdog chains. One helper serves both the
 * location service and the chat keep-alive, so every alarm of the app follows the same rules.
 */
package util

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Build

object AlarmHelper {
    /**
     * Sets an RTC_WAKEUP alarm at triggerAtMillis (wall clock). From API 23 on it is the
     * allow-while-idle variant, so it also fires in doze. Where exact alarms are not allowed (API
     * 31 and later without the permission, or the call throws SecurityException), an inexact
     * alarm at the same time is set instead, so the chain goes on with some delay rather than
     * stopping.
     */
    fun scheduleExact(alarmManager: AlarmManager, triggerAtMillis: Long, pendingIntent: PendingIntent) {
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        if (exactAllowed) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                }
                return
            } catch (_: SecurityException) {
                // Izin alarm exact dicabut: lanjut ke alarm tidak exact di bawah.
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }
}
