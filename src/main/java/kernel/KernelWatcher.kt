package kernel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Watches power and doze state while the tunnel is up. When the device goes idle or the screen turns
 * off it suspends the kernel and reports the cause; when the device wakes it calls powerWake.
 */
class KernelWatcher(
    val context: Context,
    val suspend: () -> Unit,
    val powerWake: () -> Unit,
    val onSuspended: (String) -> Any?,
) {
    private var receiver: BroadcastReceiver? = null

    fun start() {
        val powerReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF -> pause("screen_off")
                    Intent.ACTION_SCREEN_ON -> powerWake.invoke()
                    PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                        val power = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (power.isDeviceIdleMode) pause("device_idle") else powerWake.invoke()
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        // System broadcasts reach a not-exported receiver too.
        ContextCompat.registerReceiver(context, powerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiver = powerReceiver
    }

    private fun pause(cause: String) {
        Log.i("KernelWatcher", "suspending kernel: $cause")
        suspend.invoke()
        onSuspended(cause)
    }

    fun stop() {
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }
}
