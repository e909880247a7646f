package app.power;

import android.content.Context;
import android.os.PowerManager;

// A partial wake lock held for at most a given time; release is safe when it is not held.
public final class WakeLockHolder {
    private final PowerManager.WakeLock wakeLock;

    public WakeLockHolder(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Not counted: one release undoes any number of acquires.
        wakeLock.setReferenceCounted(false);
    }

    public void acquire(long timeoutMs) {
        wakeLock.acquire(timeoutMs);
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
