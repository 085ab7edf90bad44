/*
 * Records whether the device is ready to track, in the "imc_black_box" preferences: location
 * permission, GPS provider on, exact alarms allowed, battery optimisation ignored, and when that
 * was checked.
 */
package com.nortatia.imcvoyage

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

object BlackBoxRecorder {
    /**
     * Each answer that cannot be read counts as not ready. ready is true only when all four are.
     */
    fun runReadinessCheck(context: Context) {
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val gpsOn = runCatching {
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)
        }.getOrDefault(false)
        val exactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || runCatching {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        }.getOrDefault(false)
        val batteryIgnored = runCatching {
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
        }.getOrDefault(false)
        context.getSharedPreferences("imc_black_box", Context.MODE_PRIVATE).edit()
            .putBoolean("location_permission", permission)
            .putBoolean("gps_enabled", gpsOn)
            .putBoolean("exact_alarm_allowed", exactAlarms)
            .putBoolean("battery_optimization_ignored", batteryIgnored)
            .putBoolean("ready", permission && gpsOn && exactAlarms && batteryIgnored)
            .putLong("readiness_checked_at", System.currentTimeMillis())
            .apply()
    }
}
