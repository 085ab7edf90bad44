/*
 * The chat service that ChatBootReceiver keeps alive. Only its start and its presence among the
 * running services are used: it runs in the foreground with its own notification and asks the
 * system to restart it. The chat itself is not part of this code.
 */
package com.nortatia.imcvoyage

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ImcChatService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * ChatBootReceiver starts this with startForegroundService, so startForeground comes first on
     * every start command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice(9201, "imc_chat_channel", "Fleet Tracker Chat", "Layanan chat aktif")
        return START_STICKY
    }
}
