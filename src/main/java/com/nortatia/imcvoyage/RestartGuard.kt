/*
 * Keeps the service's restart history in the "imc_restart_guard" preferences: the last shutdown
 * and boot times, whether the last shutdown was clean, and the count, time and reason of the
 * recovery starts since boot.
 */
package com.nortatia.imcvoyage

import android.content.Context
import android.content.SharedPreferences

object RestartGuard {
    /**
     * The start reasons that mean the service came back after being lost, the same ones that
     * onStartCommand gives a short bootstrap delay, plus the system restarting the sticky service.
     */
    private val RECOVERY_REASONS = setOf("system-restart", "restart-alarm", "watchdog", "task-removed")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("imc_restart_guard", Context.MODE_PRIVATE)

    fun isRecoveryStart(reason: String): Boolean = reason in RECOVERY_REASONS

    fun onRecoveryStart(context: Context, reason: String) {
        val prefs = prefs(context)
        prefs.edit()
            .putInt("recovery_count", prefs.getInt("recovery_count", 0) + 1)
            .putLong("last_recovery_at", System.currentTimeMillis())
            .putString("last_recovery_reason", reason)
            .apply()
    }

    fun onShutdown(context: Context) {
        prefs(context).edit()
            .putLong("last_shutdown_at", System.currentTimeMillis())
            .putBoolean("last_shutdown_clean", true)
            .apply()
    }

    /**
     * A shutdown counts as clean only when one was recorded after the previous boot: a boot with
     * none in between means the device lost power or crashed. The recovery count starts again.
     */
    fun onBoot(context: Context) {
        val prefs = prefs(context)
        val clean = prefs.getLong("last_shutdown_at", 0L) > prefs.getLong("last_boot_at", 0L)
        prefs.edit()
            .putLong("last_boot_at", System.currentTimeMillis())
            .putBoolean("last_shutdown_clean", clean)
            .putInt("recovery_count", 0)
            .apply()
    }
}
