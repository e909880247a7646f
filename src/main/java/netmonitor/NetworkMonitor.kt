package netmonitor

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the default network while the tunnel is up. A loss or a change is reported as a reason (the
 * service soft-recovers on it); a network that comes back after a loss also goes to onRecovered, which
 * resumes a recovery that was waiting for a network. network() is the default the service tracks.
 */
class NetworkMonitor(
    val context: Context,
    val report: (String) -> Unit,
    val network: () -> Network?,
    val onRecovered: () -> Any?,
) {
    val running = AtomicBoolean(false)
    var callback: NetworkMonitorCallback? = null

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        val registered = callback ?: return
        callback = null
        try {
            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.unregisterNetworkCallback(registered)
        } catch (e: Exception) {
            Log.w("NetMonitor", "unregister failed: ${e.message}")
        }
    }
}
