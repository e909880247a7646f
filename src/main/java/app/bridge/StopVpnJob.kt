/*
 * Stops the native VPN through DarkVpnBridge, records the outcome on the activity and in the
 * multi-process vpn_ipc preferences, then answers the Flutter callback on the main thread.
 */
package app.bridge

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import com.app.jiyun.DarkVpnBridge
import com.app.jiyun.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StopVpnJob(
    private val activity: MainActivity,
    private val callback: MethodChannel.Result
) {
    suspend fun stop() {
        val result = runCatching { DarkVpnBridge.stopVPN() }
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("HysteriaMain", "stopVPN JNI 异常", error)
        }
        // Null means no error; an exception without a message also yields null and is logged as
        // success.
        val resultString = if (error != null) error.message else result.getOrNull()
        // Marked not running whatever the outcome of stopVPN.
        activity.hysteriaRunning = false
        activity.hysteriaLastError = resultString
        // Both values are committed synchronously, before the callback is answered.
        activity.applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).edit().putBoolean("hy_running", false).commit()
        activity.applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).edit().putString("hy_last_error", resultString).commit()
        Log.i("HysteriaMain", "sdk: stopVPN 完成 err=${if (resultString == null) "null(成功)" else resultString}")
        withContext(Dispatchers.Main, ProbeSuccessContinuationL(callback, resultString, null) as suspend CoroutineScope.() -> Unit)
    }
}
