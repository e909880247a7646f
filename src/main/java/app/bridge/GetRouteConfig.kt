/*
 * Looks up one route's configuration through the native bridge and replies to Flutter on the main
 * thread.
 */
package app.bridge

import android.util.Log
import com.app.jiyun.DarkVpnBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getRouteConfig(routeKey: String, result: MethodChannel.Result) {
    val r = runCatching { DarkVpnBridge.getRouteConfig(routeKey) }
    // An exception is reported as the string sym_not_found rather than as null.
    val v = if (r.exceptionOrNull() != null) "sym_not_found" else r.getOrNull()
    Log.i("HysteriaMain", "sdk: getRouteConfig result_len=${v?.length}")
    withContext(Dispatchers.Main) { result.success(v) }
}
