/*
 * The app's realtime location service. ImcLocationService starts it and stands by while it runs;
 * here it only runs in the foreground with its own notification and marks realtime_service_active
 * in the "imc_location_mode" preferences, the flag that isRealtimeRunning falls back to.
 */
package com.nortatia.imcvoyage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class ImcRealtimeLocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundNotice(9101, "imc_realtime_channel", "Fleet Tracker Realtime", "Lokasi realtime aktif")
        setRealtimeActive(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        setRealtimeActive(false)
        super.onDestroy()
    }

    private fun setRealtimeActive(active: Boolean) {
        getSharedPreferences("imc_location_mode", MODE_PRIVATE).edit().putBoolean("realtime_service_active", active).apply()
    }
}

/**
 * Puts a keep-alive service in the foreground with a low-importance ongoing notification on its
 * own channel. Recreating an existing channel with the same settings has no effect.
 */
internal fun Service.startForegroundNotice(id: Int, channelId: String, channelName: String, text: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        )
    }
    val notification = NotificationCompat.Builder(this, channelId)
        .setContentTitle(channelName)
        .setContentText(text)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
    startForeground(id, notification)
}
