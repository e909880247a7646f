/*
 * Collects VPN diagnostics from the activity as a map, logs it, and replies to Flutter with it on
 * the main thread.
 */
package app.bridge

import android.util.Log
import com.app.jiyun.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun vpnFlowDiagnostics(activity: MainActivity, result: MethodChannel.Result) {
    val out: Map<String, Any?> = try {
        MainActivity.collectVpnDiagnostics(activity)
    } catch (e: Exception) {
        Log.e("HysteriaMain", "getVpnFlowDiagnostics failed", e)
        // Only an Exception is caught here, and the fallback map holds one error entry.
        mapOf("error" to (e.message ?: "unknown"))
    }
    Log.i("HysteriaMain", "vpn_flow_diag: $out")
    withContext(Dispatchers.Main) { result.success(out) }
}
