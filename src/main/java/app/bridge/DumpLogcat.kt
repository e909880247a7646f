/*
 * Fetches a log dump from the activity for a Flutter method call and replies on the main thread.
 */
package app.bridge

import android.util.Log
import com.app.jiyun.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dumpLogcat(activity: MainActivity, result: MethodChannel.Result) {
    // Any failure is logged and replaced by an empty string, so the caller still gets a success
    // reply.
    val out = runCatching { MainActivity.dumpLogcat(activity) }.getOrElse {
        Log.e("HysteriaMain", "dumpLogcat 失败: ${it.message}", it)
        ""
    }
    withContext(Dispatchers.Main) { result.success(out) }
}
