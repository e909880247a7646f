/*
 * Reads the native library version and returns it to the Flutter callback on the main thread; a
 * thrown error is returned as its message, or "error" when it has none.
 */
package app.bridge

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import com.app.jiyun.DarkVpnBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VersionCheckJob(
    private val callback: MethodChannel.Result
) {
    suspend fun check() {
        val result = runCatching { DarkVpnBridge.getVersion() }
            .getOrElse { error -> error.message ?: "error" }
        Log.i("HysteriaMain", "sdk: getVersion -> $result")
        withContext(Dispatchers.Main, ProbeSuccessContinuationH(callback, result, null) as suspend CoroutineScope.() -> Unit)
    }
}
