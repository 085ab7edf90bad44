/*
 * App-wide OkHttp settings and the first network check. Every client the app builds shares one
 * connection pool and one dispatcher, so the services do not each keep their own threads and
 * idle connections.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientSingleton {
    private val connectionPool = ConnectionPool(5, 5, TimeUnit.MINUTES)
    private val dispatcher = Dispatcher()

    /**
     * Applies the shared pool and dispatcher to the caller's builder and returns the same builder,
     * so the caller's own timeouts stay as set.
     */
    @Suppress("UNUSED_PARAMETER")
    fun configure(builder: OkHttpClient.Builder, context: Context): OkHttpClient.Builder =
        builder.connectionPool(connectionPool).dispatcher(dispatcher)

    /**
     * True when the active network offers internet, validated or not. A false answer is not final:
     * callers keep their own stricter check after it.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return runCatching {
            val network = cm.activeNetwork ?: return false
            cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }.getOrDefault(false)
    }
}
