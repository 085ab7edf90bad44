/*
 * App-wide start-up shared by the background services. Starting the location work also arms the
 * chat service's keep-alive, so the chat service comes up with it.
 */
package util

import android.content.Context
import com.nortatia.imcvoyage.ChatBootReceiver

object ServiceStartup {
    /**
     * Safe to call on every service creation: the watchdog alarm has a fixed request code, so a
     * repeated call replaces the pending alarm instead of adding one.
     */
    fun initialize(context: Context) {
        ChatBootReceiver.scheduleWatchdog(context)
    }
}
