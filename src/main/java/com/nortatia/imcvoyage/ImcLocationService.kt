/*
 * Runs as a foreground service that collects device locations, checks and smooths them, and
 * streams them as JSON over a WebSocket, with an on-disk offline queue that is replayed in
 * acknowledged batches. Fused or LocationManager callbacks pass through validateLocation and
 * kalmanSmooth into maybePostLocation, while main-thread Handler loops poll last-known fixes,
 * enforce the post interval, flush the queue, replace stale sockets and decide standby. Sends run
 * on a single-thread executor and WebSocket events arrive on OkHttp threads, so socket state lives
 * in volatile fields guarded by connectLock and queueLock. While ImcRealtimeLocationService is
 * detected running, this service stands by and posts nothing, and it takes over again when that
 * service cannot be started. Nearly every step records its outcome in SharedPreferences for
 * diagnostics.
 */
package com.nortatia.imcvoyage

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import util.AlarmHelper
import util.BatchAckTracker
import util.HttpClientSingleton
import util.ServiceStartup
import util.SpeedKalmanFilter
import util.StationaryDetector
import util.TaskRemovedRecovery
import util.UnackedPayloadTracker
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

class ImcLocationService : Service(), LocationListener {

    /**
     * Extra fields written into every payload. The defaults describe a normal fix; postGpsStatus
     * fills them with isGpsValid=false plus a status and a reason, so the backend can tell a
     * status report from a real position.
     */
    private data class LocationPostMetadata(
        val isGpsValid: Boolean = true,
        val gpsStatus: String = "valid",
        val skipReason: String = "",
        val reportedSource: String = "",
        val locationAgeMillis: Long = 0L,
        val hasCoordinate: Boolean = true,
    )

    /**
     * Latest satellite summary from the GnssStatus callback. Zero and false mean no data;
     * buildPayloadJson and buildNotification read whichever snapshot is current.
     */
    private data class GnssSnapshot(
        val satsTotal: Int   = 0,
        val satsUsedInFix: Int   = 0,
        val avgCn0DbHz: Float = 0f,
        val ttffMillis: Int   = 0,
        val hasFix: Boolean = false,
    )

    /**
     * Built once on first use. The 20 s ping interval makes OkHttp ping the WebSocket, so a dead
     * peer shows up as onFailure instead of a socket that hangs silently.
     */
    private val httpClient by lazy {
        HttpClientSingleton.configure(
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true),
            applicationContext
        ).build()
    }

    /**
     * The current socket. Listener callbacks compare their own socket to this field by identity,
     * so events from a socket that was replaced or dropped are ignored after it is cancelled.
     */
    @Volatile private var webSocket: WebSocket? = null

    /**
     * A single thread, so sendLocation calls and the flushes inside them run one at a time in
     * submission order. onDestroy shuts it down.
     */
    private val executor  = Executors.newSingleThreadExecutor()
    private val kalmanFilter = SpeedKalmanFilter()
    private val stationaryDetector = StationaryDetector()

    /**
     * True only from onOpen of the current socket until its close, its failure or a forced reset.
     * Sends and flushes need this flag and not merely a non-null socket, because a socket still in
     * its handshake cannot carry data yet.
     */
    @Volatile private var wsReady      = false

    // Waktu aktivitas terakhir dari socket aktif (event open atau pesan masuk).
    // Dipakai untuk mendeteksi koneksi yang diam-diam mati saat ada titik belum di-ack.
    @Volatile private var lastWsActivityAt = 0L

    // Waktu paling cepat connect otomatis berikutnya boleh dicoba.
    @Volatile private var nextConnectAt = 0L   // 0 = langsung boleh
    /**
     * Kept so onDestroy can unregister the same callback object it registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Time of the last accepted post of any kind. Every throttle compares against it, and it is
     * set before the executor sends, so a send that later fails still counts toward the interval.
     */
    private var lastPostAt       = 0L
    /**
     * Location of the previous payload. computeSpeed writes it and computeHeading reads it to work
     * out the bearing.
     */
    private var lastRawLocation: Location?  = null
    /**
     * Last location seen, recorded before throttling or the realtime check and persisted through
     * saveCachedLocation. Heartbeats and status posts reuse it.
     */
    private var lastObservedLocation: Location? = null
    /**
     * Running smoothed position owned by kalmanSmooth. validateLocation measures jumps against it.
     */
    private var filteredLocation: Location? = null
    /**
     * Follows stationaryDetector.lastMovementAt() whenever update reports a change, and is
     * persisted with the cached location.
     */
    private var lastMovementAt   = 0L

    /**
     * Set on the first onStartCommand, so RestartGuard hears about a recovery start only once per
     * service instance.
     */
    private var started          = false
    private var locationManager: LocationManager? = null
    private var fusedClient: FusedLocationProviderClient? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private var gnssSnapshot     = GnssSnapshot()
    /**
     * Kept so enterStandby and onDestroy can unregister the same callback.
     */
    private var gnssCallback: GnssStatus.Callback? = null

    // Antrean lama di SharedPreferences "imc_location_queue" diimpor ke antrean offline
    // saat antrean itu pertama kali dipakai.
    private val queuePrefs by lazy { getSharedPreferences("imc_location_queue", MODE_PRIVATE) }
    /**
     * Read only as a fallback for the realtime_service_active flag when the running-services
     * lookup fails.
     */
    private val modePrefs by lazy { getSharedPreferences("imc_location_mode", MODE_PRIVATE) }
    /**
     * Created on first use, and that first access imports any entries from the legacy preferences
     * store.
     */
    private val offlineQueue by lazy {
        OfflineLocationQueue.getInstance(applicationContext).apply {
            importFromLegacyPreferences(queuePrefs, "pending_payloads")
        }
    }
    private val statusPrefs by lazy { getSharedPreferences("imc_location_service_status", MODE_PRIVATE) }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * lastRealtimeCheckAt and cachedRealtimeActive form a 5 s cache for isRealtimeRunning.
     * checkStandbyHandoff clears the timestamp to force a fresh lookup.
     */
    private var lastRealtimeCheckAt = 0L
    private var cachedRealtimeActive = false

    /**
     * While true, connectWebSocket returns at once and location requests, polling, posting and
     * socket work are all stopped. Only the standby and readiness checks keep running.
     */
    @Volatile private var standby = false
    /**
     * Zero when no takeover attempt is pending. Otherwise it holds the time checkStandbyHandoff
     * first tried to start the realtime service.
     */
    private var standbySince = 0L

    // Stempel waktu siklus hidup WS serta penghitung pesan dan percobaan connect.
    // Dibaca staleCheckTask untuk mendeteksi socket basi dan disimpan ke statusPrefs.
    private var lastWsOpenAt = 0L
    private var lastWsCloseAt = 0L
    private var lastFailureAt = 0L
    private var lastWsMessageAt = 0L
    private var connectingAt = 0L
    private var messageCount = 0
    private var reconnectAttempts = 0
    /**
     * Holds payloads sent one by one and not yet acknowledged. Any "ack" or "error" message clears
     * the whole list. On close, failure or ack timeout the remaining payloads are requeued
     * offline.
     */
    private val unackedTracker = UnackedPayloadTracker()

    /**
     * Maps batch ids to the queue row ids sent in each batch, so an ack_batch deletes exactly
     * those rows.
     */
    private val batchTracker = BatchAckTracker()

    // Menyerialkan pembukaan koneksi WS.
    private val connectLock = Any()

    // Menyerialkan flush antrean offline dari executor dan main thread.
    private val queueLock = Any()

    /**
     * A fused result can carry several locations. Each one goes through onLocationChanged in
     * order, the same path LocationManager callbacks take.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.locations.forEach { onLocationChanged(it) }
        }
    }

    /**
     * Either fine or coarse permission is enough here. registerGnssCallback separately requires
     * fine permission.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Queries the running services at most once every 5 s and returns the cached answer in
     * between; for example, calls at T and T+3 s share one lookup. If the lookup throws, the
     * realtime_service_active flag in modePrefs is used instead.
     */
    private fun isRealtimeRunning(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastRealtimeCheckAt < 5_000L) return cachedRealtimeActive
        lastRealtimeCheckAt = now
        val manager = getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
        val running = runCatching {
            manager.getRunningServices(Int.MAX_VALUE).any { service ->
                service.service.className == ImcRealtimeLocationService::class.java.name
            }
        }.getOrDefault(modePrefs.getBoolean("realtime_service_active", false))
        cachedRealtimeActive = running
        return running
    }

    @JvmName("offlineQueueInstance")
    private fun getOfflineQueue() = offlineQueue
    @JvmName("statusPrefsInstance")
    private fun getStatusPrefs() = statusPrefs

    /**
     * Asks HttpClientSingleton first. If that says no, it requires an active network with Wi-Fi,
     * cellular or Ethernet transport that also has the VALIDATED capability, so a network without
     * verified internet access returns false.
     */
    private fun hasInternet(): Boolean {
        if (HttpClientSingleton.isNetworkAvailable(applicationContext)) return true
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (_: Exception) {
            // Kalau pengecekan gagal, jaringan dianggap tersedia.
            true
        }
    }

    /**
     * Writes only the arguments that are non-null, so callers can update single keys. Strings are
     * cut to 120, 200 and 60 characters.
     */
    private fun saveStatus(
        event: String? = null,
        error: String? = null,
        source: String? = null,
        pendingCount: Int? = null
    ) {
        getStatusPrefs().edit().apply {
            if (event != null) putString("last_event", event.take(120))
            if (error != null) putString("last_error", error.take(200))
            if (source != null) putString("last_source", source.take(60))
            if (pendingCount != null) putInt("pending_queue_count", pendingCount)
        }.apply()
    }

    /**
     * Persists the state and the counters, and also stamps the in-memory connectingAt,
     * lastWsOpenAt or lastWsCloseAt that staleCheckTask and onFailure read. Any other state name
     * writes no timestamp.
     */
    private fun updateWsState(
        state: String,
        event: String = "",
        error: String = "",
    ) {
        val now = System.currentTimeMillis()
        getStatusPrefs().edit().apply {
            putString("ws_state", state)
            if (event.isNotEmpty()) putString("last_ws_event", event.take(120))
            if (error.isNotEmpty()) putString("last_ws_error", error.take(200))
            when (state) {
                "connected"    -> { putLong("last_ws_open_at", now); lastWsOpenAt = now }
                "connecting"   -> { putLong("last_connect_at", now); connectingAt = now }
                "disconnected" -> { putLong("last_ws_close_at", now); lastWsCloseAt = now }
            }
            putInt("last_message_count", messageCount)
            putInt("reconnect_attempts", reconnectAttempts)
        }.apply()
    }

    /**
     * Records that a loop or callback ran, whether or not anything was sent.
     */
    private fun touchHeartbeat() {
        getStatusPrefs().edit().putLong("last_heartbeat_at", System.currentTimeMillis()).apply()
    }

    /**
     * Doubles are stored as raw long bits because SharedPreferences has no double type, so
     * restoreCachedLocation gets back the exact value. A null location removes the stored fix but
     * still writes last_movement_at.
     */
    private fun saveCachedLocation(location: Location?, movementAt: Long) {
        getStatusPrefs().edit().apply {
            if (location == null) {
                remove("cached_latitude")
                remove("cached_longitude")
                remove("cached_accuracy")
                remove("cached_provider")
                remove("cached_time")
            } else {
                putLong("cached_latitude", location.latitude.toRawBits())
                putLong("cached_longitude", location.longitude.toRawBits())
                if (location.hasAccuracy()) putFloat("cached_accuracy", location.accuracy) else remove("cached_accuracy")
                putString("cached_provider", location.provider ?: "")
                putLong("cached_time", location.time)
            }
            putLong("last_movement_at", movementAt)
            apply()
        }
    }

    /**
     * The used-in-fix count is written under two keys with the same value.
     */
    private fun saveGnssSnapshot(snapshot: GnssSnapshot) {
        getStatusPrefs().edit().apply {
            putInt("gnss_sats_total",     snapshot.satsTotal)
            putInt("gnss_sats_used",      snapshot.satsUsedInFix)
            putInt("gnss_sats_in_fix",    snapshot.satsUsedInFix)
            putFloat("gnss_avg_cn0",      snapshot.avgCn0DbHz)
            putBoolean("gnss_has_fix",    snapshot.hasFix)
            putInt("gnss_ttff_ms",        snapshot.ttffMillis)
        }.apply()
    }

    /**
     * Reposts itself every 5 s from finally, so one failed poll does not end the loop. Only
     * removeCallbacks in enterStandby or onDestroy stops it.
     */
    private val fallbackPollTask = object : Runnable {
        override fun run() {
            try {
                pollFallbackLocation()
            } catch (e: Exception) {
                Log.e("ImcLocationService", "Fallback location poll failed", e)
            } finally {
                mainHandler.postDelayed(this, 5000)
            }
        }
    }

    /**
     * Prefers the current smoothed position if it is fresh and still validates. Otherwise it reads
     * last-known fixes from the GPS, network and passive providers, keeps those that validate, and
     * posts the one with the smallest sum of age in seconds and accuracy in metres. For example, a
     * 3 s old 10 m fix (score -13) beats a 1 s old 15 m fix (score -16).
     */
    private fun pollFallbackLocation() {
        if (!hasLocationPermission()) {
            Log.w("ImcLocationService", "Skip fallback location poll because permission is missing")
            saveStatus("Fallback poll gagal", "Permission lokasi tidak ada", "fallback-poll")
            return
        }
        val manager = locationManager ?: return
        val now = System.currentTimeMillis()
        val currentFiltered = filteredLocation
        if (currentFiltered != null && !isExpiredLocation(currentFiltered, now)) {
            // The smoothed location is both the input here and the filter state, so the times are
            // equal and validateLocation skips its jump checks. Only the mock, provider, age,
            // accuracy, speed and coordinate checks apply.
            val (valid, _) = validateLocation(currentFiltered, now, "fallback-filtered")
            if (valid) {
                maybePostLocation(kalmanSmooth(currentFiltered), "fallback-kalman")
                return
            }
        }
        val bestCandidate = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
            .mapNotNull { provider ->
                runCatching {
                    if (manager.isProviderEnabled(provider)) manager.getLastKnownLocation(provider) else null
                }.getOrNull()
            }
            .filter { location ->
                val (valid, _) = validateLocation(location, now, "fallback-candidate")
                valid
            }
            .maxByOrNull { location ->
                val accuracyScore = if (location.hasAccuracy()) location.accuracy.toDouble() else Double.MAX_VALUE
                val ageScore = kotlin.math.abs(now - location.time) / 1000.0
                -(ageScore + accuracyScore)
            }
        if (bestCandidate != null) {
            maybePostLocation(kalmanSmooth(bestCandidate), "fallback-poll")
            return
        }
        Log.w("ImcLocationService", "Fallback location poll found no last known location")
        saveStatus("Fallback poll tidak dapat lokasi", "Last known location kosong", "fallback-poll")
        // Reached only when no candidate validated. sendHeartbeatIfDue still returns unless the
        // device is stationary, a cached location exists and STATIONARY_INTERVAL_MS has elapsed.
        sendHeartbeatIfDue("fallback-poll", now)
    }

    /**
     * Runs every 5 s on the main thread. flushOfflineQueue returns at once while no socket is
     * ready, and queueLock keeps it from overlapping flushes on the executor.
     */
    private val queueFlushTask = object : Runnable {
        override fun run() {
            try {
                flushOfflineQueue()
            } catch (e: Exception) {
                Log.e("ImcLocationService", "Offline queue flush failed", e)
            } finally {
                mainHandler.postDelayed(this, 5000)
            }
        }
    }

    /**
     * Every 10 s, decides whether to tear down the socket and open a new one.
     */
    private val staleCheckTask = object : Runnable {
        override fun run() {
            try {
                val now = System.currentTimeMillis()
                // Socket yang masih handshake dianggap basi setelah 30 dtk. Socket yang
                // sudah terbuka dianggap basi kalau tidak ada pesan > 60 dtk atau sudah
                // terbuka lebih dari 10 menit.
                val wsStale = if (webSocket != null && !wsReady) {
                    now - connectingAt > 30_000L
                } else {
                    (lastWsMessageAt > 0 && now - maxOf(lastWsMessageAt, lastWsOpenAt) > 60_000L) ||
                    now - lastWsOpenAt > 600_000L
                }
                // A null socket always counts as down. For an open socket, lastWsMessageAt must be
                // above zero before the 60 s rule applies, and sends also update it, so outgoing
                // traffic counts as activity. The quiet minute is counted from the later of the
                // last message and the socket's open, so a new socket is not judged by the old
                // one's messages. A socket opened at T is replaced at T+600 s even if it stays busy.
                val wsDown = webSocket == null || wsStale
                if (wsDown) {
                    updateWsState(
                        state = "connecting",
                        event = if (webSocket == null) "Reconnect: ws null" else "Reconnect: stale ws",
                    )
                    webSocket?.close(1001, "stale reconnect")
                    webSocket = null
                    wsReady = false
                    // allowReconnect=true skips the nextConnectAt gate, so this check reconnects
                    // even while a backoff from onFailure is pending.
                    connectWebSocket(allowReconnect = true)
                }
            } catch (e: Exception) {
                Log.e("ImcLocationService", "WS stale check error", e)
            } finally {
                mainHandler.postDelayed(this, 10_000L)
            }
        }
    }

    /**
     * Clears the backoff deadline first so the scheduled attempt gets past connectWebSocket's
     * gate. It still does nothing if a socket already exists.
     */
    private val reconnectTask = Runnable {
        nextConnectAt = 0L
        connectWebSocket(allowReconnect = false)
    }

    /**
     * Ticks every second, and runIntervalPost decides whether enough time has passed. The tick
     * rate only bounds how late a due post can be.
     */
    private val schedulerTask = object : Runnable {
        override fun run() {
            try {
                runIntervalPost()
            } catch (e: Exception) {
                Log.e("ImcLocationService", "Scheduled location post failed", e)
                saveStatus("Scheduler post gagal", e.message ?: e.javaClass.simpleName, "interval-scheduler")
            } finally {
                mainHandler.postDelayed(this, 1_000)
            }
        }
    }

    /**
     * A one-shot post shortly after start, so a restarted service reports a position without
     * waiting for its first callback. It obeys the same interval check as the scheduler.
     */
    private val bootstrapTask = Runnable {
        try {
            saveStatus("Bootstrap recovery post", "", "service-restart")
            runIntervalPost()
        } catch (e: Exception) {
            Log.e("ImcLocationService", "Bootstrap recovery post failed", e)
            saveStatus("Bootstrap recovery gagal", e.message ?: e.javaClass.simpleName, "service-restart")
        }
    }

    /**
     * Re-evaluates the handoff every 15 s. Unlike the location loops it keeps running during
     * standby, and that is how the service leaves standby again.
     */
    private val standbyCheckTask = object : Runnable {
        override fun run() {
            try {
                checkStandbyHandoff()
            } catch (e: Exception) {
                Log.w("ImcLocationService", "Standby check gagal: ${e.message}")
            } finally {
                mainHandler.postDelayed(this, 15_000)
            }
        }
    }

    /**
     * First runs one minute after scheduling, then repeats every 30 minutes. Failures are only
     * logged and do not stop the loop.
     */
    private val readinessTask = object : Runnable {
        override fun run() {
            runCatching { BlackBoxRecorder.runReadinessCheck(applicationContext) }
                .onFailure { Log.w("ImcLocationService", "Readiness check gagal: ${it.message}") }
            mainHandler.postDelayed(this, 30 * 60_000L)
        }
    }

    /**
     * Builds microseconds from the millisecond remainder, so precision stays at milliseconds
     * padded to six digits: a time ending in 789 ms gives "...:ss.789000". A zero or negative time
     * uses the current clock. No zone is set on the formatter, so the date part uses the device
     * default time zone.
     */
    private fun formatTimestamp(timeMillis: Long): String {
        val base = if (timeMillis > 0L) timeMillis else System.currentTimeMillis()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val dateTime = formatter.format(Date(base))
        val micros = (base % 1_000L) * 1_000L
        return String.format(Locale.US, "%s.%06d", dateTime, micros)
    }

    /**
     * Maps any finite angle into [0, 360): -30 gives 330 and 725 gives 5. NaN and infinity give 0.
     */
    private fun normalizeBearing(value: Float): Float {
        if (value.isNaN() || value.isInfinite()) return 0f
        val normalized = value % 360f
        return if (normalized < 0f) normalized + 360f else normalized
    }

    /**
     * StationaryDetector supplies the allowed gap between posts for the current time. Every
     * throttle uses it, so changing it changes how often every path posts.
     */
    private fun expectedIntervalMillis(nowMillis: Long): Long =
        stationaryDetector.intervalMillis(nowMillis)

    /**
     * The wake lock is taken before any other work. connectWebSocket gets allowReconnect=true only
     * when there is no socket, which ignores any pending backoff, and an existing socket is left
     * alone. Each schedule helper removes its task before reposting, so calling this twice does
     * not double the loops.
     */
    private fun startRealtimeMode() {
        acquireWakeLock()
        updateWsState(state = "connecting", event = "Mode aktif, connect ws")
        connectWebSocket(allowReconnect = webSocket == null)
        registerGnssCallback()
        requestLocationUpdates()
        scheduleFallbackPoll()
        scheduleIntervalPost()
        scheduleBootstrap(2_000)
        scheduleQueueFlush()
        scheduleStaleCheck()
    }

    /**
     * Each schedule helper removes its runnable before posting it again, so a repeated call
     * restarts the delay instead of adding a second loop.
     */
    private fun scheduleFallbackPoll() {
        mainHandler.removeCallbacks(fallbackPollTask)
        mainHandler.postDelayed(fallbackPollTask, 5000)
    }

    private fun scheduleIntervalPost() {
        mainHandler.removeCallbacks(schedulerTask)
        mainHandler.postDelayed(schedulerTask, 1_000)
    }

    private fun scheduleReadinessCheck() {
        mainHandler.removeCallbacks(readinessTask)
        mainHandler.postDelayed(readinessTask, 60_000L)
    }

    private fun scheduleQueueFlush() {
        mainHandler.removeCallbacks(queueFlushTask)
        mainHandler.postDelayed(queueFlushTask, 5000)
    }

    private fun scheduleStaleCheck() {
        mainHandler.removeCallbacks(staleCheckTask)
        mainHandler.postDelayed(staleCheckTask, 10_000)
    }

    /**
     * Stores the deadline so connectWebSocket refuses earlier attempts that are not forced, and
     * replaces any reconnect already queued. For example, a 3 s close backoff followed by an 8 s
     * no-internet backoff leaves only the 8 s one.
     */
    private fun scheduleReconnect(delayMillis: Long) {
        nextConnectAt = System.currentTimeMillis() + delayMillis
        mainHandler.removeCallbacks(reconnectTask)
        mainHandler.postDelayed(reconnectTask, delayMillis)
    }

    private fun scheduleBootstrap(delayMillis: Long) {
        mainHandler.removeCallbacks(bootstrapTask)
        mainHandler.postDelayed(bootstrapTask, delayMillis)
    }

    /**
     * Sets an exact alarm one minute ahead that broadcasts the restart action to BootReceiver. The
     * fixed request code gives the same PendingIntent on every call, so FLAG_UPDATE_CURRENT
     * refreshes its extras. On API 23 and later the PendingIntent is immutable.
     */
    private fun scheduleWatchdog() {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val restartIntent = Intent(applicationContext, BootReceiver::class.java).apply {
            action = ACTION_RESTART_LOCATION_SERVICE
            putExtra("start_reason", "watchdog")
        }
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            9004,
            restartIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val triggerAt = System.currentTimeMillis() + 60_000L
        AlarmHelper.scheduleExact(am, triggerAt, pendingIntent)
    }

    /**
     * Works like the watchdog, but with its own request code, so the two alarms are separate
     * PendingIntents, and with a delay chosen by the caller.
     */
    private fun scheduleRestartAlarm(delayMillis: Long) {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val restartIntent = Intent(applicationContext, BootReceiver::class.java).apply {
            action = ACTION_RESTART_LOCATION_SERVICE
            putExtra("start_reason", "restart-alarm")
        }
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            9002,
            restartIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        val triggerAt = System.currentTimeMillis() + delayMillis
        AlarmHelper.scheduleExact(am, triggerAt, pendingIntent)
        Log.w("ImcLocationService", "Scheduled foreground location service restart in ${delayMillis}ms")
    }

    /**
     * A partial wake lock keeps the CPU running for the Handler loops and the socket while the
     * screen is off. It is not reference-counted, so the isHeld check skips repeat acquires and a
     * single release frees it. It has no timeout and stays held until standby or onDestroy.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:ImcLocationService"
        ).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let { lock -> if (lock.isHeld) lock.release() }
        wakeLock = null
    }

    /**
     * Rebuilds the last persisted fix into lastObservedLocation and primes the stationary
     * detector, so throttling and heartbeats resume from their earlier state after a restart.
     * filteredLocation is left alone, so smoothing starts fresh. last_movement_at falls back to
     * the fix time when it is absent.
     */
    private fun restoreCachedLocation() {
        val prefs = getStatusPrefs()
        if (!prefs.contains("cached_latitude") || !prefs.contains("cached_longitude")) return
        val latitude  = Double.fromBits(prefs.getLong("cached_latitude",  0.0.toRawBits()))
        val longitude = Double.fromBits(prefs.getLong("cached_longitude", 0.0.toRawBits()))
        val provider = prefs.getString("cached_provider", "cached-location") ?: "cached-location"
        val cached = Location(provider).apply {
            this.latitude  = latitude
            this.longitude = longitude
            time = prefs.getLong("cached_time", 0L)
            if (prefs.contains("cached_accuracy")) {
                accuracy = prefs.getFloat("cached_accuracy", 0f)
            }
        }
        lastObservedLocation = cached
        lastMovementAt = prefs.getLong("last_movement_at", cached.time)
        stationaryDetector.restore(cached, lastMovementAt)
        saveStatus("Cache lokasi dipulihkan", source = "service-restart:cache", error = "lat=${cached.latitude}, lot=${cached.longitude}")
    }

    /**
     * Needs API 24 and fine location permission. Without them no GNSS data is gathered and
     * payloads carry the empty snapshot. Callbacks run on the main handler, the same thread as the
     * loops that read gnssSnapshot.
     */
    private fun registerGnssCallback() {
        val manager = locationManager ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return

        val callback = object : GnssStatus.Callback() {
            override fun onFirstFix(ttffMillis: Int) {
                super.onFirstFix(ttffMillis)
                // Stores the time to first fix. Later status updates carry this value forward.
                gnssSnapshot = gnssSnapshot.copy(ttffMillis = ttffMillis, hasFix = true)
                saveGnssSnapshot(gnssSnapshot)
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                super.onSatelliteStatusChanged(status)
                var totalSats = 0
                var usedInFix = 0
                var cn0Sum = 0f
                var cn0Count = 0
                for (i in 0 until status.satelliteCount) {
                    totalSats++
                    val cn0 = status.getCn0DbHz(i)
                    // Satellites reporting a C/N0 of 0 are left out of the average: values of 30,
                    // 0 and 40 average to 35, not 23.3. hasFix needs at least 4 satellites used in
                    // the fix.
                    if (cn0 > 0f) {
                        cn0Sum += cn0
                        cn0Count++
                    }
                    if (status.usedInFix(i)) usedInFix++
                }
                val avgCn0 = if (cn0Count > 0) cn0Sum / cn0Count else 0f
                gnssSnapshot = GnssSnapshot(
                    satsTotal     = totalSats,
                    satsUsedInFix = usedInFix,
                    avgCn0DbHz    = avgCn0,
                    ttffMillis    = gnssSnapshot.ttffMillis,
                    hasFix        = usedInFix >= 4,
                )
                saveGnssSnapshot(gnssSnapshot)
            }

            override fun onStarted() { super.onStarted() }
            override fun onStopped() { super.onStopped(); saveGnssSnapshot(GnssSnapshot()) }
        }
        gnssCallback = callback
        // A failed registration is swallowed, and gnssCallback stays set without delivering
        // anything.
        runCatching {
            manager.registerGnssStatusCallback(callback, mainHandler)
        }
    }

    /**
     * Without permission the service stops itself. Both kinds of listener are removed first, so
     * repeated calls replace the registrations instead of adding to them. Fused updates are
     * preferred, and LocationManager is used only if the fused request threw.
     */
    private fun requestLocationUpdates() {
        if (!hasLocationPermission()) {
            saveStatus("Permission lokasi tidak ada", "Permission lokasi tidak tersedia")
            stopSelf()
            return
        }
        val manager = locationManager ?: return
        manager.removeUpdates(this)
        runCatching { fusedClient?.removeLocationUpdates(locationCallback) }
        val client = fusedClient
        var fusedStarted = false
        var providerStarted = false
        if (client != null && hasLocationPermission()) {
            try {
                // Asks for high accuracy every 2 s, no faster than 1 s, with no cached fixes (max
                // age 0) and no distance filter, so a stationary device still gets callbacks.
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
                    .setMinUpdateIntervalMillis(1_000L)
                    .setMaxUpdateAgeMillis(0L)
                    .setWaitForAccurateLocation(true)
                    .setMinUpdateDistanceMeters(0f)
                    .build()
                client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
                runCatching {
                    // The last known fused fix goes through the normal validation path, so an old
                    // one is rejected by the age limit.
                    client.lastLocation.addOnSuccessListener { location: Location? ->
                        if (location != null) onLocationChanged(location)
                    }
                }
                fusedStarted = true
                providerStarted = true
            } catch (e: Exception) {
                Log.w("ImcLocationService", "FusedLocation request failed, fallback to LocationManager", e)
            }
        }
        val anyProviderStarted: Boolean
        if (!fusedStarted) {
            // Criteria disiapkan tetapi tidak dipakai untuk memilih provider.
            val criteria = Criteria().apply {
                setAccuracy(Criteria.ACCURACY_FINE)
                setPowerRequirement(Criteria.POWER_HIGH)
                setBearingRequired(true)
                setSpeedRequired(true)
                setAltitudeRequired(false)
                setHorizontalAccuracy(Criteria.ACCURACY_HIGH)
                setVerticalAccuracy(Criteria.ACCURACY_HIGH)
            }
            // GPS updates use the platform LocationRequest on API 31 and later, and the
            // interval-and-distance overload below that. Both use a 2 s interval with no distance
            // threshold.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val request = android.location.LocationRequest.Builder(2_000L)
                        .setMinUpdateIntervalMillis(1_000L)
                        .setQuality(android.location.LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMaxUpdates(Int.MAX_VALUE)
                        .build()
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request, mainExecutor, this)
                } else {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 0f, this, Looper.getMainLooper())
                }
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { onLocationChanged(it) }
                providerStarted = true
            }
            // Network hanya dipakai kalau GPS nonaktif.
            anyProviderStarted = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4_000L, 0f, this, Looper.getMainLooper())
                manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { onLocationChanged(it) }
                true
            } else {
                providerStarted
            }
        } else {
            anyProviderStarted = providerStarted
        }
        if (!anyProviderStarted) {
            Log.w("ImcLocationService", "No enabled location provider available")
            saveStatus("Provider lokasi tidak tersedia", "GPS/Network provider nonaktif")
        }
    }

    /**
     * Opens at most one socket at a time. Without allowReconnect it returns if a socket exists or
     * a backoff deadline lies in the future, and it repeats the check inside connectLock so two
     * threads cannot both get through. With allowReconnect it closes the existing socket and opens
     * a new one regardless of backoff. Every path that opens no socket either returns early or
     * schedules a retry.
     */
    private fun connectWebSocket(allowReconnect: Boolean = false) {
        // Service dalam siaga tidak membuka WS sendiri.
        if (standby) return
        if (!allowReconnect && (webSocket != null || System.currentTimeMillis() < nextConnectAt)) return

        synchronized(connectLock) {
            if (!allowReconnect && webSocket != null) return
            if (!allowReconnect && System.currentTimeMillis() < nextConnectAt) return
            nextConnectAt = 0L
            if (allowReconnect) {
                runCatching { webSocket?.close(1001, "force reconnect") }
                webSocket = null
            }

            // Tanpa internet tervalidasi, connect ditunda dan dicoba lagi 8 dtk kemudian.
            if (!hasInternet()) {
                wsReady = false
                // Attempts also count while offline, so a long offline period raises the backoff
                // tier onFailure uses once connecting resumes.
                reconnectAttempts++
                connectingAt = System.currentTimeMillis()
                Log.w(
                    "ImcLocationService",
                    "WS-LOCATION SKIP CONNECT: no internet / network UNVALIDATED. Schedule retry in 8s (attempt=$reconnectAttempts)"
                )
                updateWsState(
                    state = "disconnected",
                    event = "Tidak ada koneksi internet",
                    error = "Network tidak tersedia / belum validated (attempt=$reconnectAttempts)"
                )
                scheduleReconnect(8_000L)
                return
            }

            // Reconnect terjadwal dibatalkan karena connect dilakukan sekarang.
            mainHandler.removeCallbacks(reconnectTask)
            wsReady = false

            reconnectAttempts++
            connectingAt = System.currentTimeMillis()
            updateWsState(state = "connecting", event = "ensure ws connecting (attempt=$reconnectAttempts)")

            val req = Request.Builder()
                .url(getStatusPrefs().getString("ws_url", null) ?: WS_URL)
                .header("User-Agent", "fleettracker-android-location/1.0")
                .header("Origin", "https://tracking.example")
                .header("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0")
                .build()

            Log.d("ImcLocationService", "WS-LOCATION CONNECTING: url=${req.url} attempt=$reconnectAttempts")
            // The listener methods run on OkHttp threads. Queue flushing is handed to the main
            // handler or the executor rather than done inline.
            webSocket = httpClient.newWebSocket(req, object : WebSocketListener() {

                override fun onOpen(socket: WebSocket, response: Response) {
                    // A fast event can come before connectWebSocket stored this socket: wait for it.
                    synchronized(connectLock) {}
                    // Tolak open dari socket yang sudah diganti.
                    if (socket !== webSocket) {
                        runCatching { socket.close(1000, "superseded") }
                        return
                    }
                    // Attempts reset only on a successful open, so the backoff tiers in onFailure
                    // climb across consecutive failures.
                    wsReady = true
                    reconnectAttempts = 0
                    lastWsOpenAt = System.currentTimeMillis()
                    lastWsActivityAt = lastWsOpenAt
                    val upgrade = response.header("Upgrade", "") ?: ""
                    val connection = response.header("Connection", "") ?: ""
                    Log.d("ImcLocationService", "WS-LOCATION OPEN: code=${response.code} Upgrade=$upgrade Connection=$connection")
                    updateWsState(state = "connected", event = "WS lokasi terhubung code=${response.code}")
                    // Begitu terbuka, antrean offline langsung di-flush.
                    mainHandler.post {
                        executor.execute { flushOfflineQueue() }
                    }
                }

                override fun onMessage(socket: WebSocket, text: String) {
                    lastWsMessageAt = System.currentTimeMillis()
                    // Every socket's messages are counted, but only the current socket refreshes
                    // lastWsActivityAt and has its messages handled.
                    messageCount++
                    // Hanya pesan dari socket aktif yang diproses.
                    if (socket === webSocket) {
                        lastWsActivityAt = lastWsMessageAt
                        handleServerMessage(text)
                    }
                    getStatusPrefs().edit()
                        .putLong("last_ws_message_at", lastWsMessageAt)
                        .putInt("last_message_count", messageCount)
                        .apply()
                    Log.d("ImcLocationService", "WS-LOCATION IN: $text")
                }

                override fun onClosed(socket: WebSocket, code: Int, reason: String) {
                    Log.w("ImcLocationService", "WS-LOCATION CLOSED: $code $reason")
                    runCatching { socket.cancel() }
                    // A superseded socket stops here. Only the current socket requeues its pending
                    // points, resets batches and schedules a reconnect 3 s later.
                    if (socket !== webSocket) return
                    wsReady   = false
                    webSocket = null
                    // Titik yang belum di-ack dikembalikan ke antrean offline.
                    requeueUnackedPoints("closed")
                    // In-flight batch ids are forgotten. Their rows were never deleted, because
                    // only an ack_batch deletes rows, so they stay in the queue.
                    batchTracker.reset()
                    lastWsCloseAt = System.currentTimeMillis()
                    updateWsState(
                        state = "disconnected",
                        event = "WS lokasi close code=$code",
                        error = reason.ifEmpty { "code=$code" }
                    )
                    scheduleReconnect(3_000L)
                }

                override fun onClosing(socket: WebSocket, code: Int, reason: String) {
                    Log.w("ImcLocationService", "WS-LOCATION CLOSING: code=$code reason=$reason (server-initiated close)")
                    if (socket === webSocket) wsReady = false
                    // Balas close ke server; cancel() kalau balasan gagal.
                    runCatching { socket.close(1000, "ack") }
                        .onFailure { runCatching { socket.cancel() } }
                }

                override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
                    // Klasifikasi akar masalah menentukan pesan status dan jeda reconnect:
                    //   - SERVER_DOWN_OR_BLOCKED -> server menolak koneksi
                    //   - DNS_FAIL_NO_INTERNET / NETWORK_UNREACHABLE -> host tidak terjangkau
                    //   - EOF_LB_IDLE_TIMEOUT -> koneksi diputus di tengah jalan
                    val httpCode = response?.code ?: 0
                    val headers = response?.headers?.toMultimap()?.mapValues { it.value.joinToString(",") }?.toString() ?: "<no_response>"
                    val now = System.currentTimeMillis()
                    val age = if (connectingAt > 0) now - connectingAt else -1L
                    // The first match wins. A ConnectException is also a SocketException, but it
                    // is classified as SERVER_DOWN_OR_BLOCKED because that rule comes first.
                    val failureKind = classifyFailureKind(t)
                    Log.e(
                        "ImcLocationService",
                        "WS-LOCATION FAILURE [kind=$failureKind] (age=${age}ms, http=${httpCode}, cls=${t.javaClass.simpleName}): ${t.message}. headers=$headers",
                        t
                    )

                    // Event dari socket yang sudah diganti cukup dibersihkan.
                    runCatching { socket.cancel() }
                    synchronized(connectLock) {}
                    if (socket !== webSocket) return

                    wsReady = false
                    webSocket = null
                    lastFailureAt = now
                    requeueUnackedPoints("failure")
                    batchTracker.reset()

                    // isEof checks only the exception type, while EOF_LB_IDLE_TIMEOUT also matches
                    // messages containing "EOF". A match on the message alone falls through to the
                    // generic backoff tiers.
                    val isEof     = t is EOFException
                    val isConnRef = failureKind == "SERVER_DOWN_OR_BLOCKED"
                    val isDnsOrNet = failureKind == "DNS_FAIL_NO_INTERNET" || failureKind == "NETWORK_UNREACHABLE"

                    val reason = when {
                        isConnRef -> "SERVER TIDAK MERESPON (ECONNREFUSED): WebSocket ws-location MUNGKIN MATI di server / firewall port 443 / Nginx belum proxy path /ws-location/"
                        isDnsOrNet -> "DNS / Jaringan: tidak bisa reach server (cek kuota / WiFi / DNS)"
                        isEof -> "EOF: Load Balancer potong koneksi idle (sesuaikan timeout server)"
                        else  -> "WS lokasi failure http=$httpCode kind=$failureKind"
                    }
                    updateWsState(
                        state = "disconnected",
                        event = reason,
                        error = "${t.message ?: t.javaClass.simpleName} (age=${age}ms, kind=$failureKind)"
                    )

                    // Jeda reconnect bertingkat sesuai jenis kegagalan dan jumlah percobaan.
                    val wait = when {
                        // reconnectAttempts already includes the attempt that just failed, so the
                        // first refused connection (attempts=1) waits 15 s, the fourth waits 30 s
                        // and the eighth waits 60 s. An EOF on attempt 2 waits 1.5 s, and an
                        // unclassified failure on attempt 4 waits 5 s.
                        isConnRef -> when {
                            reconnectAttempts < 3 -> 15_000L
                            reconnectAttempts < 8 -> 30_000L
                            else                  -> 60_000L
                        }
                        isDnsOrNet -> when {
                            reconnectAttempts < 5 -> 10_000L
                            else                  -> 20_000L
                        }
                        isEof         -> when {
                            reconnectAttempts < 5 -> 1_500L
                            else                  -> 5_000L
                        }
                        reconnectAttempts < 3 -> 2_000L
                        reconnectAttempts < 6 -> 5_000L
                        else                  -> 15_000L
                    }
                    if (isConnRef && reconnectAttempts >= 3) {
                        Log.w(
                            "ImcLocationService",
                            "WS-LOCATION CONNREFUSED >= 3x (attempt=$reconnectAttempts). ⚠️ SERVER tracking.example:443 for /ws-location/ws MUNGKIN MATI. CHECK: (1) supervisord ws-location service ON di server, (2) Nginx location /ws-location/ proxypass ke port backend benar, (3) Security Group AWS / firewall port 443 inbound. Backoff $wait ms."
                        )
                    }
                    scheduleReconnect(wait)
                }
            })
        }
    }

    /**
     * Drains the unacked tracker and stores each payload with offline_queued=true. A payload that
     * is not valid JSON is stored unchanged. The queue then holds the only copy, and the next
     * flush resends it inside a batch.
     */
    private fun requeueUnackedPoints(reason: String) {
        val drained = unackedTracker.drainAll()
        if (drained.isEmpty()) return
        drained.forEach { src ->
            val marked = runCatching { JSONObject(src).put("offline_queued", true).toString() }
                .getOrDefault(src)
            getOfflineQueue().enqueue(marked, "location-unacked", true)
        }
        Log.w("ImcLocationService", "${drained.size} titik belum dikonfirmasi server ($reason) -> antrean")
    }

    /**
     * Rules are tried in order and the first match wins. The message checks are case-insensitive
     * substring tests, so an SSLException whose message mentions "timeout" is SSL_HANDSHAKE_FAIL.
     * An exception that matches nothing returns its simple class name.
     */
    private fun classifyFailureKind(t: Throwable): String = when {
        t is ConnectException || t.message?.contains("ECONNREFUSED", ignoreCase = true) == true || t.message?.contains("Connection refused", ignoreCase = true) == true -> "SERVER_DOWN_OR_BLOCKED"
        t is UnknownHostException || t.message?.contains("Unable to resolve host", ignoreCase = true) == true -> "DNS_FAIL_NO_INTERNET"
        t is SocketException || t.message?.contains("ENETUNREACH", ignoreCase = true) == true || t.message?.contains("EHOSTUNREACH", ignoreCase = true) == true -> "NETWORK_UNREACHABLE"
        t is SSLException -> "SSL_HANDSHAKE_FAIL"
        t is EOFException || t.message?.contains("EOF", ignoreCase = true) == true -> "EOF_LB_IDLE_TIMEOUT"
        t is SocketTimeoutException || t.message?.contains("timeout", ignoreCase = true) == true -> "TIMEOUT"
        else -> t.javaClass.simpleName
    }

    /**
     * Text that is not JSON is ignored. "ack" and "error" both clear every pending single payload
     * at once. After ack_batch the acknowledged rows are deleted, the pending count is recorded
     * and another flush is posted, so each ack pulls the next batch; "error_batch" only marks the
     * batch failed and deletes nothing.
     */
    private fun handleServerMessage(text: String) {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (json.optString("type")) {
            "ack" -> unackedTracker.clear()
            "ack_batch" -> {
                val batchId = json.optJSONObject("data")?.optString("batch_id")
                // Under queueLock, so no flush resends the rows between the ack and their delete,
                // nor records a pending count from before the delete.
                synchronized(queueLock) {
                    val acked = batchTracker.acknowledge(batchId)
                    if (acked.isNotEmpty()) {
                        getOfflineQueue().delete(acked)
                        saveStatus(pendingCount = getOfflineQueue().pendingCount())
                    }
                }
                mainHandler.post { flushOfflineQueue() }
            }
            "error_batch" -> {
                val batchId = json.optJSONObject("data")?.optString("batch_id")
                batchTracker.markFailed(batchId)
            }
            "error" -> unackedTracker.clear()
        }
    }

    /**
     * Stops every location source and every loop except the standby and readiness checks, closes
     * the socket and releases the wake lock. The socket is detached before it is closed, so its
     * later onClosed sees a different current socket and neither requeues nor reconnects. Unacked
     * payloads stay in the tracker.
     */
    private fun enterStandby(reason: String) {
        standby = true
        locationManager?.removeUpdates(this)
        runCatching { fusedClient?.removeLocationUpdates(locationCallback) }
        runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) gnssCallback?.let { locationManager?.unregisterGnssStatusCallback(it) } }
        gnssCallback = null
        listOf(fallbackPollTask, schedulerTask, bootstrapTask, queueFlushTask, staleCheckTask, reconnectTask).forEach { mainHandler.removeCallbacks(it) }
        val oldWs = webSocket
        webSocket = null
        wsReady = false
        runCatching { oldWs?.close(1000, "standby") }
        releaseWakeLock()
        updateWsState(state = "disconnected", event = "Siaga: layanan realtime aktif")
        saveStatus("Siaga — layanan realtime yang mengirim lokasi", "", reason)
    }

    private fun scheduleStandbyCheck() {
        mainHandler.removeCallbacks(standbyCheckTask)
        mainHandler.postDelayed(standbyCheckTask, 15_000)
    }

    /**
     * Clears the flag before startRealtimeMode, because connectWebSocket refuses to open a socket
     * while standby is true.
     */
    private fun exitStandby(reason: String) {
        standby = false
        saveStatus("Aktif — mengambil alih pengiriman lokasi", "", reason)
        startRealtimeMode()
    }

    /**
     * With realtime running, any takeover is cancelled and standby is entered. Otherwise, while in
     * standby, the first check notes the time and tries to start the realtime service, and a check
     * at least 30 s later gives up and resumes. With checks every 15 s, detection at T leads to a
     * start attempt at T and a takeover at T+30 s if realtime has not appeared.
     */
    private fun checkStandbyHandoff() {
        lastRealtimeCheckAt = 0L
        if (isRealtimeRunning()) {
            standbySince = 0L
            if (!standby) enterStandby("realtime berjalan")
            return
        }
        if (!standby) return
        val now = System.currentTimeMillis()
        if (standbySince == 0L) {
            standbySince = now
            startRealtimeService()
            return
        }
        if (now - standbySince < 30_000L) return
        standbySince = 0L
        exitStandby("realtime tidak bisa dinyalakan")
    }

    /**
     * Sends a status record with gps_valid=false when no good fix is available, instead of
     * skipping silently. The realtime check and the normal interval throttle still apply. A given
     * location keeps its own time. Without one, a copy of the last observed location stamped with
     * now is used, or else 0,0 stamped with now, in which case hasCoordinate is false.
     */
    private fun postGpsStatus(
        location: Location?,
        source: String,
        now: Long,
        status: String,
        reason: String,
        ageMillis: Long = 0L,
        coordinateAvailable: Boolean = true,
    ) {
        if (isRealtimeRunning()) {
            saveStatus("Realtime aktif, skip status GPS dari service lama", "", source)
            return
        }
        if (now - lastPostAt < expectedIntervalMillis(now)) {
            saveStatus("Status GPS ditahan", source = source, error = "Post terakhir ${(now - lastPostAt) / 1000}s lalu")
            return
        }
        val target = location?.let { Location(it) }
            ?: (lastObservedLocation?.let { Location(it) }
                ?: Location("status-heartbeat").apply {
                    latitude = 0.0
                    longitude = 0.0
                }).apply { time = now }
        // Set on the calling thread before the send is queued, so the next scheduler tick already
        // sees the post as done.
        lastPostAt = now
        saveStatus("Post status GPS", source = source, error = "$status | $reason")
        executor.execute {
            val metadata = LocationPostMetadata(
                isGpsValid = false,
                gpsStatus = status,
                skipReason = reason,
                reportedSource = source,
                locationAgeMillis = ageMillis,
                hasCoordinate = coordinateAvailable && (location != null || lastObservedLocation != null),
            )
            sendLocation(target, source, metadata)
        }
    }

    /**
     * Every location is recorded as observed first, even when posting is skipped, so the cache,
     * heartbeats and stationary detection stay current while another service sends. A fix older
     * than MAX_GPS_AGE_MS may produce a status post instead. A fresh fix is throttled by
     * expectedIntervalMillis.
     */
    private fun maybePostLocation(location: Location, source: String) {
        val now = System.currentTimeMillis()
        updateLastObserved(location, now)
        if (isRealtimeRunning()) {
            saveStatus("Realtime aktif, skip post dari service lama", "", source)
            return
        }
        if (isExpiredLocation(location, now)) {
            val age = now - location.time
            Log.w(
                "ImcLocationService",
                "Skip stale location from $source. age=${age}ms"
            )
            saveStatus(
                "Lokasi lama diabaikan",
                source = source,
                error = "Lokasi terlalu lama ${age}ms"
            )
            if (now - lastPostAt >= expectedIntervalMillis(now)) {
                postGpsStatus(location, source, now, "stale", "Lokasi terlalu lama ${age}ms", ageMillis = age)
            }
            return
        }
        if (now - lastPostAt < expectedIntervalMillis(now)) {
            saveStatus(
                if (stationaryDetector.isMoving(now)) "Throttle post lokasi" else "Posisi diam, tunggu 5 menit",
                source = source
            )
            return
        }
        lastPostAt = now
        Log.d(
            "ImcLocationService",
            "Queue location post from $source lat=${location.latitude} lot=${location.longitude} provider=${location.provider}"
        )
        saveStatus("Callback lokasi diterima", "", source)
        executor.execute { sendLocation(location, source) }
    }

    /**
     * Re-sends the last observed coordinates stamped with the current time, but only while
     * stationary and once STATIONARY_INTERVAL_MS has passed since any post: a post at T allows the
     * next heartbeat from T+300 s. It does nothing without a cached location.
     */
    private fun sendHeartbeatIfDue(source: String, now: Long) {
        val lastLocation = lastObservedLocation ?: return
        if (isRealtimeRunning()) return
        if (stationaryDetector.isMoving(now)) return
        if (now - lastPostAt < STATIONARY_INTERVAL_MS) {
            saveStatus("Heartbeat lokasi diam ditahan", source = source, error = "Post terakhir ${(now - lastPostAt) / 1000}s lalu")
            return
        }
        lastPostAt = now
        val heartbeat = Location(lastLocation).apply { time = now }
        Log.d(
            "ImcLocationService",
            "Send stationary heartbeat from $source lat=${heartbeat.latitude} lot=${heartbeat.longitude}"
        )
        saveStatus("Heartbeat lokasi diam", "", source)
        executor.execute { sendLocation(heartbeat, "stationary-heartbeat") }
    }

    /**
     * Makes a copy so later changes to the caller's object, such as validateLocation filling in
     * time, do not alter the stored observation.
     */
    private fun updateLastObserved(location: Location, now: Long) {
        if (stationaryDetector.update(location, now)) {
            lastMovementAt = stationaryDetector.lastMovementAt()
        }
        lastObservedLocation = Location(location)
        saveCachedLocation(lastObservedLocation, lastMovementAt)
    }

    /**
     * A fix with a time of 0 or less never expires. Otherwise anything more than 20 s old counts
     * as expired.
     */
    private fun isExpiredLocation(location: Location, now: Long): Boolean =
        location.time > 0L && now - location.time > MAX_GPS_AGE_MS

    // Provider kosong atau mirip GPS (gps/gnss/fused/smoothed) dianggap provider utama.
    private fun isFastProvider(provider: String?): Boolean {
        val normalized = provider?.trim()?.lowercase(Locale.ROOT) ?: return true
        if (normalized.isEmpty()) return true
        return normalized.contains("gps") || normalized.contains("gnss") ||
                normalized.contains("fused") || normalized.contains("smoothed")
    }

    /**
     * Returns (accepted, reason). Checks run in a fixed order and the first failure wins: mock,
     * unknown provider, age, accuracy, reported speed, jump from filteredLocation, then coordinate
     * range. It changes its input: a missing time is set to now, which also makes the fix pass the
     * age check.
     */
    private fun validateLocation(location: Location, now: Long, source: String): Pair<Boolean, String> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && location.isMock) {
            return false to "Lokasi mock ditolak"
        }
        if (location.isFromMockProvider) {
            return false to "Lokasi mock provider ditolak"
        }
        val provider = location.provider?.trim() ?: ""
        // Only GPS-like names, blank names, "network" and "passive" get past this check.
        if (!isFastProvider(provider) && provider.isNotEmpty() && provider != "network" && provider != "passive") {
            return false to "Provider tidak dikenal: $provider"
        }
        if (location.time <= 0L) location.time = now
        val ageSeconds = (now - location.time) / 1000L
        // Provider mirip GPS boleh lebih tua dibanding network/passive.
        val maxAgeSeconds = when {
            isFastProvider(provider) -> 25L
            else -> 12L
        }
        // Whole seconds are compared after integer division, so a 25.9 s old GPS fix counts as 25
        // and passes, while a 13 s old network fix fails against 12.
        if (ageSeconds > maxAgeSeconds) {
            return false to "Lokasi terlalu lama ${ageSeconds}s > ${maxAgeSeconds}s (provider=$provider)"
        }
        // Batas akurasi: 12 m untuk provider mirip GPS, 8 m untuk lainnya.
        val acc = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
        // gpsLike is narrower than isFastProvider. A smoothed fix named "bestnav:gps" is fast and
        // gets the 25 s age limit, but it is not gpsLike, because "gps" must match exactly, so the
        // 8 m limit applies to it.
        val gpsLike = provider == "gps" || provider.contains("fused", true) ||
                provider.contains("gnss", true) || provider.contains("smoothed", true)
        val strictLimit = if (gpsLike) 12f else 8f

        if (acc > strictLimit) {
            return false to "Akurasi buruk ${String.format("%.1f", acc)}m > ${String.format("%.1f", strictLimit)}m (provider=$provider)"
        }
        val speed = if (location.hasSpeed()) location.speed else -1f
        // 25 m/s is 90 km/h. A negative or missing speed skips this check.
        if (speed >= 0f && speed > MAX_SPEED_MPS_STRICT) {
            return false to "Kecepatan palsu ${String.format("%.1f", speed)}m/s > batas ${MAX_SPEED_MPS_STRICT}m/s"
        }

        val prev = filteredLocation
        // Jumps are checked only when the new fix is newer than the smoothed position, so
        // re-validating filteredLocation itself skips this block.
        if (prev != null && prev.time > 0L && location.time > prev.time) {
            val dist = prev.distanceTo(location)
            val dtSec = (location.time - prev.time) / 1000f
            // Lompatan > 200 m selalu dibuang; lompatan cepat hanya dibuang kalau
            // akurasinya kurang baik atau provider bukan mirip GPS.
            if (dist > MAX_JUMP_METERS_EXTREME) {
                return false to "Lompat ekstrem ${String.format("%.0f", dist)}m > batas ${MAX_JUMP_METERS_EXTREME}m"
            }
            if (dtSec > 0f) {
                val implied = dist / dtSec
                // For example, 100 m in 4 s implies 25 m/s. A GPS fix with 5 m accuracy still
                // passes, but the same jump at 7 m accuracy, or from the network provider, is
                // rejected.
                if (implied > MAX_IMPLIED_SPEED_MPS && (acc > 6f || !gpsLike)) {
                    return false to "Lompat cepat ${String.format("%.1f", implied)}m/s (akurasi ${String.format("%.1f", acc)}m provider=$provider)"
                }
                val speedClaim = if (location.hasSpeed()) location.speed else -1f
                // A claimed speed below 1.5 m/s is treated as 1.5 here. With a claim of 2 m/s the
                // limit is 4.4 m/s, so a 20 m move in 4 s (5 m/s) at 8 m accuracy is rejected.
                if (speedClaim >= 0f && implied > speedClaim.coerceAtLeast(1.5f) * 2.2f && dist > 12f && acc > 6f) {
                    return false to "Lompat inconsistent speed (implied=${String.format("%.1f", implied)} vs gps=${String.format("%.1f", speedClaim)})"
                }
            }
        }

        if (location.latitude.isNaN() || location.longitude.isNaN() || location.latitude.isInfinite() || location.longitude.isInfinite()) {
            return false to "Koordinat NaN/Infinite"
        }
        if (location.latitude < -90 || location.latitude > 90 || location.longitude < -180 || location.longitude > 180) {
            return false to "Koordinat di luar batas valid"
        }
        return true to ""
    }

    /**
     * Tries one direct WebSocket send and returns true only if send() accepted it. False tells
     * sendLocation to queue the payload offline. The regexes pull values out only for the log
     * line.
     */
    private fun postLocationPayload(payload: String, reportedSource: String): Boolean {
        val logLat = Regex("\"latitude\"\\s*:\\s*(-?[\\d.]+)").find(payload)?.groupValues?.getOrNull(1) ?: "?"
        val logLon = Regex("\"longitude\"\\s*:\\s*(-?[\\d.]+)").find(payload)?.groupValues?.getOrNull(1) ?: "?"
        val logAcc = Regex("\"accuracy\"\\s*:\\s*(-?[\\d.]+)").find(payload)?.groupValues?.getOrNull(1) ?: "?"
        Log.i("ImcLocationService", "📤 [POST-LOCATION] source=$reportedSource lat=$logLat lon=$logLon acc=${logAcc}m wsReady=$wsReady socket=${if (webSocket != null) "EXISTS" else "NULL"}")
        Log.d("ImcLocationService", "📄 [PAYLOAD-FULL-JSON] $payload")
        // idleMs counts from the last socket open or incoming message, not from the last send.
        // With the oldest unacked payload 30 s old and idleMs at 26 s, the socket is dropped and
        // its payloads requeued. With idleMs at 10 s nothing happens until that payload passes 50
        // s, and then the list is simply cleared.
        val idleMs = System.currentTimeMillis() - lastWsActivityAt
        // Socket masih aktif tapi titik belum di-ack terlalu lama: daftar pending dikosongkan.
        if (wsReady && unackedTracker.oldestPendingAgeMillis() > 50000L && idleMs < 25_000L) {
            unackedTracker.clear()
        }
        // Tidak ada balasan > 25 dtk padahal ada titik belum di-ack: koneksi dianggap mati
        // dan titik itu dikembalikan ke antrean offline.
        if (wsReady && unackedTracker.oldestPendingAgeMillis() > 25000L && idleMs > 25_000L) {
            Log.w("ImcLocationService", "WS-LOCATION tanpa balasan server ${idleMs}ms -> koneksi dianggap mati, titik belum dikonfirmasi ke antrean")
            val dead = webSocket
            wsReady = false; webSocket = null
            runCatching { dead?.cancel() }
            requeueUnackedPoints("ack-timeout")
            batchTracker.reset()
        }
        try {
            // If there is no socket and no backoff, this starts opening one. A new socket is not
            // ready yet, so this payload still returns false and is queued, and it goes out with
            // the first flush after onOpen.
            connectWebSocket(allowReconnect = false)
            val ws = webSocket
            if (ws == null || !wsReady) {
                val reason = when {
                    ws == null -> "socket==null"
                    else       -> "wsReady==false"
                }
                Log.w("ImcLocationService", "⚠️ [QUEUED:OFFLINE] 📦 Lokasi BELUM terkirim via WS — $reason. Akan masuk offline queue + fallback HTTP.")
                saveStatus("WS lokasi belum siap", reason, reportedSource)
                return false
            }

            Log.d("ImcLocationService", "🔌 [via:WS] → mengirim payload via WebSocket (len=${payload.length} bytes)...")

            // OkHttp's send() returns false once the socket is closing or cancelled, or when the
            // message would overflow its outgoing buffer. Any of these resets the socket here.
            val sent = runCatching { ws.send(payload) }.getOrDefault(false)
            if (!sent) {
                Log.e("ImcLocationService", "🔌 [via:WS] ❌ GAGAL — socket.send() return FALSE. Reset ws + masuk queue offline.")
                saveStatus("WS lokasi gagal", "send() false", reportedSource)
                wsReady   = false
                runCatching { ws.cancel() }
                webSocket = null
                // This socket's onFailure now returns early, so its unacked points are requeued here.
                requeueUnackedPoints("send-false")
                batchTracker.reset()
                updateWsState(state = "disconnected", event = "send() false -> ws reset", error = "send returned false on $reportedSource")
                return false
            }
            // Only payloads that send() accepted are tracked as unacked. A successful send also
            // resets reconnectAttempts.
            unackedTracker.add(payload)
            lastWsMessageAt = System.currentTimeMillis()
            messageCount++
            reconnectAttempts = 0
            getStatusPrefs().edit()
                .putLong("last_ws_message_at", lastWsMessageAt)
                .putInt("last_message_count", messageCount)
                .putInt("reconnect_attempts", reconnectAttempts)
                .apply()
            Log.i("ImcLocationService", "🔌 [via:WS] ✅ BERHASIL — lokasi lat=$logLat lon=$logLon terkirim via WebSocket wss://tracking.example/ws-location/ws (len=${payload.length}b)")
            return true
        } catch (error: Exception) {
            Log.e("ImcLocationService", "postLocationPayload EXCEPTION($reportedSource): ${error.javaClass.simpleName} - ${error.message}", error)
            Log.e("ImcLocationService", "🔌 [via:WS] ❌ EXCEPTION saat kirim via WS: ${error.javaClass.simpleName}. Masuk queue offline.")
            saveStatus("WS lokasi exception", error.message ?: error.javaClass.simpleName, reportedSource)
            // EOF berarti stream terputus: socket di-reset.
            if (error is EOFException) {
                wsReady = false
                runCatching { webSocket?.cancel() }
                webSocket = null
            }
            return false
        }
    }

    /**
     * Runs on the executor. The payload is built first, then the queue is flushed so older points
     * leave before this one, then a direct send is tried. A failed send ends up in the offline
     * queue.
     */
    private fun sendLocation(result: Location, reportedSource: String, metadata: LocationPostMetadata = LocationPostMetadata(reportedSource = reportedSource)) {
        touchHeartbeat()
        val payload = buildPayloadJson(result, reportedSource, metadata)
        flushOfflineQueue()
        val sent = postLocationPayload(payload, reportedSource)
        if (!sent) {
            // Payload yang gagal dikirim disimpan ke antrean offline dengan tanda offline_queued=true.
            queueOffline(payload)
        } else {
            getStatusPrefs().edit().putLong("last_location_post_at", System.currentTimeMillis()).apply()
            saveStatus(if (metadata.isGpsValid) "POST lokasi sukses" else "POST status GPS sukses", "", reportedSource)
        }
    }

    /**
     * When enqueue returns false nothing else happens, and the pending count is not refreshed.
     * Exceptions are recorded in the status prefs but not rethrown, so a failure here loses the
     * payload.
     */
    private fun queueOffline(payload: String) {
        val marked = runCatching {
            JSONObject(payload).put("offline_queued", true).toString()
        }.getOrDefault(payload)
        try {
            if (!getOfflineQueue().enqueue(marked, "location")) return
            val pendingCount = getOfflineQueue().pendingCount()
            getStatusPrefs().edit().putInt("pending_queue_count", pendingCount).apply()
            Log.w("ImcLocationService", "Background location queued offline (SQLite). Pending count=$pendingCount")
            saveStatus("Lokasi masuk queue offline", pendingCount = pendingCount)
        } catch (e: Exception) {
            Log.e("ImcLocationService", "Failed to queue offline background location", e)
            saveStatus("Queue offline gagal", error = e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Returns unless the current socket is ready. Batches are sent while all three limits allow:
     * at most 10 batches per call, fewer than 4 batches awaiting ack, and less than 256 KiB queued
     * in the socket. Rows go 50 per batch, so 120 pending rows become batches of 50, 50 and 20 if
     * the limits allow.
     */
    private fun flushOfflineQueue() {
        synchronized(queueLock) {
            val ws = webSocket ?: return
            if (!wsReady) return
            // Item yang masih menunggu ack batch tidak dikirim ulang.
            batchTracker.expireOlderThan(60_000L)
            val maxBatches = 10
            var sentTotal = 0
            var batchesSent = 0
            while (batchesSent < maxBatches && batchTracker.pendingBatchCount() < 4 && ws.queueSize() < 256 * 1024) {
                val keys = batchTracker.inFlightIds()
                // Peeking 50 extra rows per in-flight id and then filtering those ids out means
                // rows already sent in unacked batches never shrink a batch below 50 when enough
                // rows exist.
                val rows = getOfflineQueue().peek(50 + keys.size)
                    .filter { key -> !keys.contains(key.id) }
                    .take(50)
                if (rows.isEmpty()) break
                // Isi batch di-parse ke JSONObject; baris yang tidak bisa di-parse dilewati.
                val data = JSONArray()
                rows.forEach { row ->
                    val obj = runCatching { JSONObject(row.payload) }.getOrNull()
                    if (obj != null) data.put(obj)
                }
                // If no row parsed, the rows are deleted outright and the loop continues. A batch
                // in which only some rows parsed still tracks all its row ids, so the rows that
                // failed to parse are deleted when the batch is acknowledged.
                if (data.length() == 0) {
                    getOfflineQueue().delete(rows.map { it.id })
                    continue
                }
                // Every row in the batch is tracked under this id before send(), because the
                // server's answer can arrive before send() returns. If send fails, the batch is
                // forgotten again and the rows stay queued for a later flush.
                val batchId = batchTracker.nextBatchId()
                val payload = JSONObject().apply {
                    put("action", "insert_batch")
                    put("batch_id", batchId)
                    put("data", data)
                }.toString()
                batchTracker.track(batchId, rows.map { row -> row.id })
                val sent = runCatching { ws.send(payload) }.getOrDefault(false)
                if (!sent) { batchTracker.markFailed(batchId); break }
                sentTotal += data.length()
                batchesSent++
            }
            if (sentTotal > 0) {
                val remaining = getOfflineQueue().pendingCount()
                getStatusPrefs().edit().putInt("pending_queue_count", remaining).apply()
                Log.d("ImcLocationService", "Background offline queue synced=$sentTotal remaining=$remaining")
                saveStatus(if (remaining == 0) "Queue offline tersinkron" else "Queue offline terkirim sebagian", pendingCount = remaining)
            }
        }
    }

    /**
     * Builds the flat JSON the backend reads. lat and lot hold latitude and longitude as strings
     * with six decimals, battery level appears under two spellings, and gps_accuracy is JSON null
     * when the fix has none. computeHeading and computeSpeed change lastRawLocation and the speed
     * filter, so every call advances that state, status posts included.
     */
    private fun buildPayloadJson(location: Location, reportedSource: String, metadata: LocationPostMetadata): String {
        val androidId  = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val batteryLevel = readBatteryLevel()
        val temperature = readBatteryTemperature()
        // Heading dihitung dari lokasi mentah sebelumnya, sebelum computeSpeed menimpanya.
        val heading  = computeHeading(location)
        val speed = computeSpeed(location)
        val direction = bearingDirection(heading)
        // Status posts pass the real age, for example 45000 ms, because their location time was
        // restamped to now. For other posts the age is now minus the fix time, floored at 0 for
        // timestamps in the future.
        val locationAgeMillis: Long = when {
            metadata.locationAgeMillis > 0L -> metadata.locationAgeMillis
            location.time > 0L -> (System.currentTimeMillis() - location.time).coerceAtLeast(0L)
            else -> 0L
        }

        val gnss = gnssSnapshot
        val payload = JSONObject()
        payload.put("id_mobile",      0)
        payload.put("code",           0)
        payload.put("lat",            String.format(Locale.US, "%.6f", location.latitude))
        payload.put("lot",            String.format(Locale.US, "%.6f", location.longitude))
        payload.put("logtime",        formatTimestamp(location.time))
        payload.put("batteryLevel",   batteryLevel.toString())
        payload.put("batterylevel",   batteryLevel.toString())
        payload.put("temperature",    temperature)
        payload.put("uuidx",          androidId)
        payload.put("addr",           "")
        payload.put("speed",          speed.toDouble())
        payload.put("heading",        heading.toDouble())
        payload.put("direction",      direction)
        // Metadata status GPS untuk backend.
        payload.put("gps_valid",      metadata.isGpsValid)
        payload.put("gps_status",     metadata.gpsStatus)
        payload.put("skip_reason",    metadata.skipReason)
        payload.put("gps_source",     metadata.reportedSource.ifEmpty { reportedSource })
        payload.put("gps_has_coordinate", metadata.hasCoordinate)
        payload.put("location_age_ms", locationAgeMillis)
        payload.put("provider",        location.provider ?: "")
        payload.put("is_background_service", true)
        if (location.hasAccuracy()) {
            payload.put("gps_accuracy", location.accuracy.toDouble())
        } else {
            payload.put("gps_accuracy", JSONObject.NULL)
        }
        payload.put("gnss_sats_total",     gnss.satsTotal)
        payload.put("gnss_sats_used",      gnss.satsUsedInFix)
        payload.put("gnss_sats_in_fix",    gnss.satsUsedInFix)
        // Rounded to two decimals through a string and back to a double: 31.456 becomes 31.46.
        payload.put("gnss_avg_cn0_dbhz",   String.format(Locale.US, "%.2f", gnss.avgCn0DbHz).toDouble())
        payload.put("gnss_has_fix",        gnss.hasFix)
        payload.put("gnss_ttff_ms",        gnss.ttffMillis)
        payload.put(
            "gnss_constellation",
            "GPS+GLONASS+Galileo+BeiDou+QZSS+SBAS",
        )

        return payload.toString()
    }

    /**
     * Stores this location as the previous one for the next heading, then returns
     * SpeedKalmanFilter's speed value. Every payload passes through here, heartbeats and status
     * posts included.
     */
    private fun computeSpeed(location: Location): Float {
        lastRawLocation = Location(location)
        return kalmanFilter.filter(location)
    }

    /**
     * The bearing runs from the previous payload location to this one. Only the first payload,
     * when no previous location exists, uses the fix's own bearing.
     */
    private fun computeHeading(location: Location): Float {
        return normalizeBearing(lastRawLocation?.bearingTo(location) ?: location.bearing)
    }

    /**
     * Eight 45-degree sectors centred on the compass points: 350 gives Utara, 30 gives Timur Laut,
     * 200 gives Selatan and 300 gives Barat Laut.
     */
    private fun bearingDirection(heading: Float): String = when {
        heading >= 337.5f || heading < 22.5f -> "Utara"
        heading < 67.5f -> "Timur Laut"
        heading < 112.5f -> "Timur"
        heading < 157.5f -> "Tenggara"
        heading < 202.5f -> "Selatan"
        heading < 247.5f -> "Barat Daya"
        heading < 292.5f -> "Barat"
        else -> "Barat Laut"
    }

    /**
     * Battery charge as a percentage. -1 is returned only when the call throws.
     */
    private fun readBatteryLevel(): Int = try {
        val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
        batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    } catch (_: Exception) {
        -1
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver. The temperature is in
     * tenths of a degree, so 312 gives "31.2 C"; a missing value gives an empty string.
     */
    private fun readBatteryTemperature(): String = try {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val raw = intent?.getIntExtra("temperature", -1) ?: -1
        if (raw >= 0) "${raw / 10.0} C" else ""
    } catch (_: Exception) {
        ""
    }

    /**
     * Scheduler step, taken in order: stay idle while realtime runs, wait out the interval, then
     * post the best current fix. With no usable fix it posts the cached location as a "stale"
     * status, and with no cache at all it posts a "no-fix" status without coordinates.
     */
    private fun runIntervalPost() {
        touchHeartbeat()
        if (isRealtimeRunning()) {
            saveStatus("Realtime aktif, scheduler service lama idle", "", "interval-scheduler")
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastPostAt < expectedIntervalMillis(now)) {
            saveStatus(
                if (stationaryDetector.isMoving(now)) "Scheduler menunggu interval" else "Posisi diam, tunggu 5 menit",
                source = "interval-scheduler",
                error = "Post terakhir ${(now - lastPostAt) / 1000}s lalu"
            )
            return
        }
        val selected = chooseBestLocation(now)
        if (selected != null) {
            val (location, source) = selected
            lastPostAt = now
            saveStatus("Scheduler kirim lokasi", "", "interval-scheduler:$source")
            // A copy is sent so later changes to the candidate object cannot alter the payload
            // while the executor runs.
            executor.execute { sendLocation(Location(location), "interval-scheduler:$source") }
            return
        }
        val cached = lastObservedLocation
        if (cached != null) {
            val cachedAge = if (cached.time > 0L) now - cached.time else 0L
            val restamped = Location(cached).apply { time = now }
            postGpsStatus(restamped, "interval-cached", now, "stale", "Scheduler pakai cache lokasi lama", cachedAge)
            return
        }
        postGpsStatus(null, "interval-scheduler", now, "no-fix", "Lokasi callback/cache belum tersedia", coordinateAvailable = false)
    }

    // Provider mirip GPS mendapat prioritas 0, lainnya 1.
    private fun providerPriority(provider: String?): Int {
        val p = provider?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return if (isFastProvider(p)) 0 else 1
    }

    /**
     * Gathers candidates in a fixed order (smoothed, last observed, then GPS, network and passive
     * last-known fixes), drops those past MAX_GPS_AGE_MS, and scores the ones that validate. It
     * returns null only when no candidate is fresh.
     */
    private fun chooseBestLocation(now: Long): Pair<Location, String>? {
        val candidates = mutableListOf<Pair<Location, String>>()
        filteredLocation?.let { f -> candidates.add(Location(f) to "filtered-kalman") }
        lastObservedLocation?.let { o -> candidates.add(Location(o) to "last-observed") }

        if (hasLocationPermission() && locationManager != null) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER).forEach { provider ->
                val loc = runCatching {
                    if (locationManager!!.isProviderEnabled(provider)) locationManager!!.getLastKnownLocation(provider) else null
                }.getOrNull()
                if (loc != null) candidates.add(loc to provider)
            }
        }

        val fresh = candidates.filter { (loc, _) -> !(loc.time > 0L && now - loc.time > MAX_GPS_AGE_MS) }
        // Kandidat yang lolos validasi diutamakan. Kalau tidak ada, kandidat segar pertama
        // dipakai dengan tanda "-noisy".
        val valid = fresh.filter { (loc, src) -> validateLocation(loc, now, "choose-best:$src").first }
        // The return inside ifEmpty leaves chooseBestLocation itself. When nothing validates, the
        // first fresh candidate in list order is returned without smoothing, with 20 m accuracy
        // filled in if it had none and "-noisy" added to its label.
        val pool = valid.ifEmpty {
            val best = fresh.firstOrNull()
            return best?.let { (loc, src) ->
                val l = Location(loc).apply { if (!hasAccuracy()) accuracy = 20f }
                l to "$src-noisy"
            }
        }
        // Skor: penalti akurasi dan umur, ditambah bonus provider.
        val providerBonus: (String) -> Double = { src -> if (providerPriority(src) == 0) 1.0 else 0.0 }
        val scored = pool.map { (loc, src) ->
            val accuracy = if (loc.hasAccuracy()) loc.accuracy.toDouble().coerceAtLeast(1.0) else 50.0
            val ageSec = if (loc.time > 0L) kotlin.math.abs(now - loc.time) / 1000.0 else 1000.0
            // Accuracy weighs most. A GPS fix at 5 m, 2 s old scores -(16 + 0.9 - 1) = -15.9, and
            // a network fix at 4 m, 1 s old scores -(12.8 + 0.45) = -13.25, so the network fix
            // wins.
            val score = -(accuracy * 3.2 + ageSec * 0.45 - providerBonus(src))
            Triple(loc, src, score)
        }
        val best = scored.maxByOrNull { it.third } ?: return null
        val (wloc, wsrc) = best
        // Kandidat terbaik yang masih valid dihaluskan dulu.
        val (bestValid, _) = validateLocation(wloc, now, "final-best")
        return if (bestValid) {
            // kalmanSmooth also updates filteredLocation, so scheduler posts feed the same
            // smoothing state as callbacks.
            kalmanSmooth(wloc) to "$wsrc:smoothed"
        } else {
            wloc to wsrc
        }
    }

    /**
     * Blends the new fix into filteredLocation with weight alpha, which grows as accuracy
     * improves. The first call just stores the fix. Worked example for a GPS fix at 7.5 m: decay =
     * 4.5/9 = 0.5 and alpha = 0.6 - 0.175 + 0.1 = 0.525. With a previous accuracy of 20 m the
     * blended accuracy is sqrt(0.525*56.25 + 0.475*400), about 14.8 m.
     */
    private fun kalmanSmooth(newLocation: Location): Location {
        val prev = filteredLocation
        if (prev == null) {
            filteredLocation = Location(newLocation)
            return newLocation
        }
        val rInput = if (newLocation.hasAccuracy()) newLocation.accuracy.coerceAtLeast(1f) else 20f
        val provider = newLocation.provider?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val tinyBoost = if (provider.contains("gps") || provider.contains("gnss") || provider.contains("fused") || provider.contains("smoothed")) 0.1f else 0f
        // Bobot lokasi baru: makin akurat, makin besar.
        val alpha = when {
            rInput <= 3f -> (0.6f + tinyBoost).coerceAtMost(0.85f)
            rInput <= 12f -> {
                val decay = (rInput - 3f) / 9f
                (0.6f - decay.coerceIn(0f, 1f) * 0.35f + tinyBoost).coerceIn(0.25f, 0.85f)
            }
            else -> 0.2f
        }
        val prevAcc = if (prev.hasAccuracy() && prev.accuracy > 0f) prev.accuracy else 20f
        val result = Location(prev).apply {
            latitude  = prev.latitude  + (newLocation.latitude  - prev.latitude)  * alpha
            longitude = prev.longitude + (newLocation.longitude - prev.longitude) * alpha
            time = newLocation.time
            if (newLocation.hasAccuracy()) {
                val newVar = alpha * rInput * rInput + (1f - alpha) * prevAcc * prevAcc
                accuracy = kotlin.math.sqrt(newVar).coerceAtLeast(0.5f)
            }
            if (newLocation.hasSpeed()) {
                val pSpeed = if (prev.hasSpeed()) prev.speed else 0f
                speed = pSpeed + alpha * (newLocation.speed - pSpeed)
            }
            if (newLocation.hasBearing()) {
                val pBearing = if (prev.hasBearing()) prev.bearing else newLocation.bearing
                // Blends along the shorter arc: from 350 toward 10 the diff is +20, not -340, so
                // alpha 0.5 gives 360 % 360 = 0.
                val diff = ((newLocation.bearing - pBearing + 540f) % 360f) - 180f
                bearing = ((pBearing + alpha * diff) % 360f + 360f) % 360f
            }
            // The result is relabelled, so a smoothed GPS fix becomes "bestnav:gps".
            // validateLocation treats that as a fast provider but not as gpsLike.
            this.provider = "bestnav:${newLocation.provider ?: prev.provider ?: "fused-smoothed"}"
        }
        filteredLocation = Location(result)
        return result
    }

    /**
     * The channel is created on every build; recreating an existing channel id with the same
     * settings has no effect. The text reflects the GNSS snapshot, the latest position and the
     * last persisted socket state at the moment of the call.
     */
    private fun buildNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("imc_location_channel", "Fleet Tracker Location", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val gnss = gnssSnapshot
        val lastLocation = filteredLocation ?: lastObservedLocation
        val accuracyText = if (lastLocation != null && lastLocation.hasAccuracy()) {
            "${String.format("%.1f", lastLocation.accuracy)}m"
        } else {
            "?"
        }
        val summary = "GNSS ${gnss.satsUsedInFix}/${gnss.satsTotal} sat | Akurasi $accuracyText | ${if (gnss.hasFix) "FIX OK" else "No FIX"}"
        val details = StringBuilder().apply {
            append("Interval: 1 detik | Multi-GNSS Aktif\n")
            append("GPS+GLONASS+Galileo+BeiDou+QZSS+SBAS\n")
            append("Satelit digunakan: ${gnss.satsUsedInFix}/${gnss.satsTotal}\n")
            append("Rata-rata C/N0: ${String.format("%.1f", gnss.avgCn0DbHz)} dB-Hz\n")
            append("TTFF: ${if (gnss.ttffMillis > 0) "${gnss.ttffMillis}ms" else "-"}\n")
            append("Akurasi terakhir: $accuracyText\n")
            if (lastLocation != null) {
                append("Lat: ${String.format("%.6f", lastLocation.latitude)}  Lon: ${String.format("%.6f", lastLocation.longitude)}\n")
            }
            append("Status WS: ${getStatusPrefs().getString("ws_state", "disconnected")}")
        }.toString()
        return NotificationCompat.Builder(this, "imc_location_channel")
            .setContentTitle("Fleet Tracker - Lokasi Multi-GNSS")
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(details))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground comes first so the service is in the foreground before any other work. Then
     * the network callback, location clients and cached fix are set up, both watchdogs are armed,
     * and the service either stands by or starts full mode.
     */
    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, buildNotification())
        ServiceStartup.initialize(applicationContext)
        // Saat jaringan tersedia lagi, WS dicoba connect dan antrean di-flush setelah 1,5 dtk.
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val rq = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Network callbacks run off the main thread, so the work is posted to the main
                // handler. The 1.5 s delay lets the new network settle before the cleared backoff
                // lets connectWebSocket try again.
                override fun onAvailable(network: Network) {
                    mainHandler.postDelayed({
                        if (!wsReady) {
                            nextConnectAt = 0L
                            connectWebSocket(allowReconnect = false)
                        }
                        flushOfflineQueue()
                    }, 1_500L)
                }
            }
            cm.registerNetworkCallback(rq, callback)
            networkCallback = callback
        }
        touchHeartbeat()
        saveStatus("Service dibuat", "")
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        restoreCachedLocation()
        scheduleWatchdog()
        BootReceiver.scheduleWatchdog(applicationContext)
        scheduleStandbyCheck()
        // When realtime is not running, this service asks for it and also starts full mode itself.
        // If realtime then comes up, the next standby check hands over to it.
        if (isRealtimeRunning()) {
            enterStandby("onCreate")
        } else {
            startRealtimeService()
            standbySince = System.currentTimeMillis()
            startRealtimeMode()
        }
    }

    /**
     * Start failures are logged and not rethrown. checkStandbyHandoff's 30 s timer decides when to
     * give up.
     */
    private fun startRealtimeService() {
        runCatching {
            ContextCompat.startForegroundService(
                applicationContext,
                Intent(applicationContext, ImcRealtimeLocationService::class.java)
                    .putExtra("start_reason", "location-service-guard")
            )
        }.onFailure { Log.w("ImcLocationService", "Gagal menyalakan realtime: ${it.message}") }
    }

    /**
     * Uses startForegroundService from API 26 on, where background service starts need it, and
     * plain startService below that.
     */
    private fun startServiceForeground(reason: String) {
        val intent = Intent(applicationContext, ImcLocationService::class.java)
        intent.putExtra("start_reason", reason)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(applicationContext, intent)
        } else {
            startService(intent)
        }
    }

    /**
     * A missing start_reason is derived from the intent: a null intent means the system restarted
     * the sticky service. Recovery reasons get a 500 ms bootstrap post instead of 2 s. The service
     * returns START_STICKY in both the standby path and the active path, so the system may restart
     * it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val startReason = intent?.getStringExtra("start_reason") ?: when {
            intent == null -> "system-restart"
            intent.action == ACTION_RESTART_LOCATION_SERVICE -> "restart-alarm"
            intent.action == ACTION_DOZE_WAKEUP_LOCATION -> "doze-wakeup"
            else -> "normal"
        }
        if (!started) {
            // Reported only for the first command of this instance, because started is set right
            // after.
            if (RestartGuard.isRecoveryStart(startReason)) RestartGuard.onRecoveryStart(applicationContext, startReason)
        }
        started = true
        startForeground(NOTIFICATION_ID, buildNotification())
        touchHeartbeat()
        saveStatus("Service start command", "", "service-start:$startReason")
        scheduleStandbyCheck()
        scheduleReadinessCheck()
        scheduleWatchdog()
        BootReceiver.scheduleWatchdog(applicationContext)
        // In standby, or with realtime already running, only the checks and watchdogs are
        // scheduled, and no location work begins.
        if (standby || isRealtimeRunning()) {
            if (!standby) enterStandby("onStartCommand")
            return START_STICKY
        }
        acquireWakeLock()
        restoreCachedLocation()
        requestLocationUpdates()
        scheduleFallbackPoll()
        scheduleIntervalPost()
        val bootstrapDelayMs = when (startReason) {
            "restart-alarm", "task-removed", "watchdog" -> 500L
            else -> 2_000L
        }
        scheduleBootstrap(bootstrapDelayMs)
        if (webSocket == null) {
            updateWsState(state = "connecting", event = "onStart, ensure ws alive")
            // A forced connect, ignoring any pending backoff, but only when there is no socket. An
            // existing socket is left to staleCheckTask.
            connectWebSocket(allowReconnect = true)
        }
        scheduleQueueFlush()
        scheduleStaleCheck()
        scheduleReadinessCheck()
        scheduleWatchdog()
        executor.execute { flushOfflineQueue() }
        BootReceiver.scheduleWatchdog(applicationContext)
        return START_STICKY
    }

    /**
     * Entry point for both fused and LocationManager fixes. Each fix is validated, then blended
     * into filteredLocation before posting, so rejected fixes never reach the smoothing state.
     */
    override fun onLocationChanged(location: Location) {
        touchHeartbeat()
        val (valid, reason) = validateLocation(location, System.currentTimeMillis(), "location-callback")
        if (!valid) {
            Log.w(
                "ImcLocationService",
                "Reject bad location: $reason. lat=${location.latitude} lon=${location.longitude}"
            )
            saveStatus("Lokasi palsu ditolak", reason, "location-callback")
            return
        }
        maybePostLocation(kalmanSmooth(location), "location-callback")
    }

    /**
     * Three recovery paths: a bootstrap post in 250 ms on this instance, a fresh start command,
     * and an exact restart alarm one second later in case this process is gone.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        TaskRemovedRecovery.handle(applicationContext)
        saveStatus("Task dihapus dari recent apps", source = "recent-apps", error = "Recovery service dijalankan")
        restoreCachedLocation()
        scheduleBootstrap(250)
        startServiceForeground("task-removed")
        scheduleRestartAlarm(1000L)
    }

    /**
     * Tears down every registration and loop created in onCreate and onStartCommand. If location
     * permission is still granted, a restart alarm 5 s later brings the service back. The socket
     * is nulled right after close, so its onClosed neither requeues nor reconnects.
     */
    override fun onDestroy() {
        // Callback jaringan dilepas supaya tidak menumpuk setiap service dibuat ulang.
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let { cm.unregisterNetworkCallback(it) }
        }
        locationManager?.removeUpdates(this)
        runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) gnssCallback?.let { locationManager?.unregisterGnssStatusCallback(it) } }
        gnssCallback = null
        runCatching { fusedClient?.removeLocationUpdates(locationCallback) }
        fusedClient = null
        mainHandler.removeCallbacks(fallbackPollTask)
        mainHandler.removeCallbacks(schedulerTask)
        mainHandler.removeCallbacks(bootstrapTask)
        mainHandler.removeCallbacks(queueFlushTask)
        mainHandler.removeCallbacks(staleCheckTask)
        mainHandler.removeCallbacks(readinessTask)
        mainHandler.removeCallbacks(reconnectTask)
        mainHandler.removeCallbacks(standbyCheckTask)
        // Unnamed posts (the flush after onOpen, network callbacks) go too: the executor stops below.
        mainHandler.removeCallbacksAndMessages(null)
        updateWsState(state = "disconnected", event = "service onDestroy")
        webSocket?.close(1000, "destroy")
        webSocket = null
        wsReady   = false
        if (hasLocationPermission()) {
            scheduleRestartAlarm(5_000L)
            BootReceiver.scheduleWatchdog(applicationContext)
        }
        saveStatus("Service dihentikan", "")
        releaseWakeLock()
        runCatching { executor.shutdownNow() }
        super.onDestroy()
    }

    /**
     * MAX_GPS_AGE_MS drives isExpiredLocation and chooseBestLocation's freshness filter.
     * validateLocation applies its own, separate 25 s and 12 s limits.
     */
    companion object {
        private const val NOTIFICATION_ID = 9001
        private const val WS_URL = "https://tracking.example/ws-location/ws"
        private const val ACTION_RESTART_LOCATION_SERVICE = "com.nortatia.imcvoyage.action.RESTART_LOCATION_SERVICE"
        private const val ACTION_DOZE_WAKEUP_LOCATION = "com.nortatia.imcvoyage.action.DOZE_WAKEUP_LOCATION"
        private const val MAX_GPS_AGE_MS = 20_000L
        private const val STATIONARY_INTERVAL_MS = 300_000L
        private const val MAX_SPEED_MPS_STRICT = 25f
        private const val MAX_JUMP_METERS_EXTREME = 200f
        private const val MAX_IMPLIED_SPEED_MPS = 18f
    }
}
