/*
 * First step when the user swipes the app away: re-arms the watchdogs of both background
 * services, so both come back even if the swipe takes the process with it.
 */
package util

import android.content.Context
import com.nortatia.imcvoyage.BootReceiver
import com.nortatia.imcvoyage.ChatBootReceiver

object TaskRemovedRecovery {
    fun handle(context: Context) {
        BootReceiver.scheduleWatchdog(context)
        ChatBootReceiver.scheduleWatchdog(context)
    }
}
