package com.nortatia.imcvoyage

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystem
import stubs.TrackingServerStub
import java.time.Duration

/**
 * The host's part in a test: a fixed wall clock, location permission, a network with internet,
 * the tracking-server stand-in on 127.0.0.1 set as the service's "ws_url", and a fresh offline
 * queue. Time moves only through [run]; the app's own threads run between the steps.
 */
internal class ServiceHarness(online: Boolean = true) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val stub = TrackingServerStub().start()
    val status: SharedPreferences = app.getSharedPreferences("imc_location_service_status", 0)
    private val locationManager = app.getSystemService(LocationManager::class.java)!!
    private val controllers = mutableListOf<ServiceController<*>>()

    init {
        SystemClock.setCurrentTimeMillis(1_797_000_000_000L)
        OfflineLocationQueue::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setOnline(online)
        status.edit().putString("ws_url", stub.url).commit()
    }

    fun now(): Long = ShadowSystem.currentTimeMillis()

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun setRunning(vararg services: Class<*>) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.map { cls ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, cls) }
        })
    }

    /** Creates a service as the system does for a start intent, and delivers that intent. */
    fun <T : android.app.Service> start(cls: Class<T>, intent: Intent? = Intent(app, cls)): T =
        Robolectric.buildService(cls, intent).create().startCommand(0, 1).also { controllers.add(it) }.get()

    fun <T : android.app.Service> create(cls: Class<T>): T =
        Robolectric.buildService(cls).create().also { controllers.add(it) }.get()

    fun startLocationService(): ImcLocationService = start(ImcLocationService::class.java)

    fun destroyAll() {
        controllers.forEach { it.destroy() }
        controllers.clear()
    }

    fun gpsFix(lat: Double, lon: Double, accuracy: Float = 5f) = Location("gps").apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        time = now()
    }

    fun setLastKnown(fix: Location) = shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

    /** Moves the clock on in one-second steps, running what falls due and giving the app's threads time. */
    fun run(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(20)
    }

    /** Runs what is due on the main thread, without moving the clock, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Counted in real sleeps: this class runs on the sandbox clock, which only run() moves.
        var waits = 0
        while (!condition()) {
            if (++waits > 750) fail("timed out waiting for $what; status=${status.all}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A private field of the app's, for conditions that only it shows. */
    fun field(owner: Any, name: String): Any? = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    fun waitConnected() = waitFor("socket open") { status.getString("ws_state", "") == "connected" }

    fun posted(): List<JSONObject> = stub.locations.toList()

    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    fun alarmFor(action: String, reason: String? = null) = alarms().single { alarm ->
        val intent = shadowOf(alarm.operation).savedIntent
        intent.action == action && (reason == null || intent.getStringExtra("start_reason") == reason)
    }

    /** Delivers the broadcast an alarm carries, as the alarm manager does when it fires. */
    fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun startedServices(): List<Intent> = shadowOf(app).allStartedServices

    /** The server goes first, so no socket opens while the services are torn down. */
    override fun close() {
        stub.close()
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        destroyAll()
    }
}
