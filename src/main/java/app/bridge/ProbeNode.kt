/*
 * Probes a node through the native bridge and returns the outcome to Flutter on the main thread.
 */
package app.bridge

import android.util.Log
import com.app.jiyun.DarkVpnBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun probeNode(node: String?, result: MethodChannel.Result) {
    val r = runCatching { DarkVpnBridge.probeNode(node) }
    // An exception is turned into a JSON string with a single error field, still sent as a success
    // reply.
    val v = r.exceptionOrNull()?.let { JSONObject().put("error", it.message.toString()).toString() } ?: r.getOrNull()
    Log.i("HysteriaMain", "sdk: probeNode result=$v")
    withContext(Dispatchers.Main) { result.success(v) }
}
