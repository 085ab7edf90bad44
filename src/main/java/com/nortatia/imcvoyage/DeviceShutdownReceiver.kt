/*
 * Routes power events to RestartGuard. The three shutdown actions, including vendor quick-boot
 * power-off, call onShutdown, and the three boot or power-on actions call onBoot. A missing or
 * unlisted action is ignored.
 */
package com.nortatia.imcvoyage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DeviceShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action ?: return) {
            "android.intent.action.ACTION_SHUTDOWN",
            "android.intent.action.QUICKBOOT_POWEROFF",
            "com.htc.intent.action.QUICKBOOT_POWEROFF" -> RestartGuard.onShutdown(context)
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> RestartGuard.onBoot(context)
        }
    }
}
