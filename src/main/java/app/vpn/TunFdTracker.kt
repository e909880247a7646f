package app.vpn

import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * Tracks the TUN descriptors of HysteriaVpnService: the service's pfd and the dup'ed raw fd handed to
 * the SDK. The service also uses the instance as its lock. The FD control server socket lives for the
 * process and is never closed here.
 */
class TunFdTracker {

    /** Logs the state of a pfd next to the SDK fd on record. */
    fun snapshot(pfd: ParcelFileDescriptor?, note: String) {
        val fd = runCatching { pfd?.fd ?: -1 }.getOrDefault(-1)
        Log.d(TAG, "$note pfd_fd=$fd sdk_fd=$sdkFd")
    }

    /** Closes a pfd that is being replaced; a failure only logs. */
    fun use(old: ParcelFileDescriptor, reason: String) {
        runCatching { old.close() }.onFailure { Log.w(TAG, "$reason: close old pfd failed: ${it.message}") }
    }

    /** The SDK fd on record for this tunnel, or -1. */
    fun owned(): Int = sdkFd

    companion object {
        private const val TAG = "TunFdTracker"

        @Volatile private var sdkFd = -1

        /** Records the fd dup'ed for the SDK and returns it. */
        @JvmStatic
        fun mark(fd: Int): Int {
            sdkFd = fd
            return fd
        }

        /** Closes a raw fd (ignored when negative) and forgets it if it was the one on record. */
        @JvmStatic
        fun closeFd(fd: Int, reason: String) {
            if (fd < 0) return
            runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
                .onFailure { Log.w(TAG, "$reason: close fd=$fd failed: ${it.message}") }
            if (sdkFd == fd) sdkFd = -1
            Log.i(TAG, "$reason: closed fd=$fd")
        }

        /** Ends the per-tunnel control state: the SDK fd is no longer handed out. */
        @JvmStatic
        fun clearControlSocket() {
            sdkFd = -1
        }
    }
}
