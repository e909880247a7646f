package app.bridge

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import com.app.jiyun.DarkVpnBridge
import com.app.jiyun.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartVpnJob(
    private val activity: MainActivity,
    private val sdkFd: Int,
    private val config: String,
    private val callback: MethodChannel.Result
) {
    suspend fun start() {
        val result = runCatching { DarkVpnBridge.startVPN(config) }
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.e("HysteriaMain", "startVPN JNI 异常", error)
        }

        // A null string means success; an exception is passed on as its message, or its class name
        // when it has none.
        val resultString = if (error != null) error.message ?: error.javaClass.simpleName else result.getOrNull()
        activity.hysteriaRunning = resultString == null
        activity.hysteriaLastError = resultString

        // commit() writes synchronously, so other processes see the state before the callback runs.
        activity.applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).edit().putBoolean("hy_running", activity.hysteriaRunning).commit()
        activity.applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).edit().putString("hy_last_error", resultString).commit()

        Log.i("HysteriaMain", "sdk: startVPN 完成 err=${if (resultString == null) "null(成功)" else resultString} sdk_fd=$sdkFd")
        withContext(Dispatchers.Main, ProbeSuccessContinuationJ(callback, resultString, null) as suspend CoroutineScope.() -> Unit)
    }
}
