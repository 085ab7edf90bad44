/*
 * Starts the app the way Android does, with Robolectric as the host, and shows what it sends.
 * The host's part only: location permission, BOOT_COMPLETED to the manifest's receivers, creating
 * the services they asked to start (Robolectric only records a start), a short drive fed through
 * the shadow LocationManager, and the main looper run for a while. The service talks to the
 * tracking-server stand-in from stubs/ on 127.0.0.1. Run: mvn -B -q test -Dtest=StartExample
 */
package example

import android.app.Service
import android.content.Intent
import com.nortatia.imcvoyage.ServiceHarness
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun bootAndDrive() = ServiceHarness().use { h ->
        h.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        h.waitFor("receivers asked for the services") { h.startedServices().size >= 2 }
        h.startedServices().forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            println("started ${cls.simpleName} (${intent.action})")
            h.start(cls, intent)
        }
        // A minute heading north at about 3 m/s, one GPS fix a second.
        repeat(60) { second ->
            h.setLastKnown(h.gpsFix(-6.2 + second * 0.00003, 106.8))
            h.run(1)
        }
        h.waitFor("locations at the server") { h.posted().size >= 10 }
        println("The tracking server received ${h.posted().size} locations:")
        h.posted().forEach { println("  " + it) }
        println("Service status (imc_location_service_status):")
        h.status.all.toSortedMap().forEach { (key, value) -> println("  $key = $value") }
        assertTrue(h.posted().any { it.getBoolean("gps_valid") })
    }
}
