package netmonitor

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * The monitor's default-network callback: "network_lost" when the default goes, "network_changed" when
 * another network becomes the default, and "network_available" plus the recovered hook when a network
 * comes back after a loss.
 */
class NetworkMonitorCallback(
    val monitor: NetworkMonitor,
    val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    // Starts from the service's default, so the first onAvailable after registering reports nothing.
    @Volatile private var current: Network? = monitor.network()
    @Volatile private var lost = false

    override fun onAvailable(network: Network) {
        val previous = current
        current = network
        if (lost) {
            lost = false
            Log.i("NetMonitor", "network recovered: $network")
            monitor.report("network_available")
            monitor.onRecovered()
        } else if (previous != null && previous != network) {
            Log.i("NetMonitor", "default network changed: $previous -> $network")
            monitor.report("network_changed")
        }
    }

    override fun onLost(network: Network) {
        if (network != current) return
        current = null
        lost = true
        Log.i("NetMonitor", "default network lost: $network")
        monitor.report("network_lost")
    }
}
