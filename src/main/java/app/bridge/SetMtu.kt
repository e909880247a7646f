package app.bridge

import android.util.Log
import com.app.jiyun.DarkVpnBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setMtu(mtu: Int?, result: MethodChannel.Result) {
    val r = runCatching { DarkVpnBridge.setMTU(mtu) }
    r.exceptionOrNull()?.let { Log.e("HysteriaMain", "setMTU JNI 异常", it) }
    // A thrown message (or the class name of an exception without one) takes priority; otherwise
    // the call's own return passes through, with null meaning success.
    val err = r.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName } ?: r.getOrNull()
    Log.i("HysteriaMain", "sdk: setMTU mtu=$mtu err=${err ?: "null(成功)"}")
    withContext(Dispatchers.Main) { result.success(err) }
}
