/*
 * Asks the native bridge for its status and sends it back to Flutter as a success reply on the
 * main thread.
 */
package app.bridge

import android.util.Log
import com.app.jiyun.DarkVpnBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchStatus(result: MethodChannel.Result) {
    val r = runCatching { DarkVpnBridge.getStatus() }
    r.exceptionOrNull()?.let { Log.e("HysteriaMain", "getStatus JNI 异常", it) }
    // A failed call sends null.
    val v = r.getOrNull()
    withContext(Dispatchers.Main) { result.success(v) }
}
