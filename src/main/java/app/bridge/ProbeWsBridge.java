package app.bridge;

import X3.b0_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.WebSocket;

/**
 * Connect results go back through pendingResult exactly once. Later socket activity is pushed
 * through sendEvent.
 */
public final class ProbeWsBridge {

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 保护 socket 的并发访问。 */
    public final Object lock = new Object();
    /** pendingResult 是否已回调（只回调一次）。 */
    public final AtomicBoolean completed = new AtomicBoolean(false);

    public c6.h_2 session;
    public volatile long lastConnectionId = 0;

    public WebSocket socket;
    public b6.s_2 pendingResult;

    public ProbeWsBridge(Context context,
                         S5.s_2 messenger) {
        this.context = context;
        c6.q_2 methodChannel = new c6.q_2(messenger, "com.app.jiyun/probe_ws");
        methodChannel.b(new S5.z_2(this, 18));

        Z2.b_2 eventChannel = new Z2.b_2(messenger, "com.app.jiyun/probe_ws_events");
        eventChannel.h0(new m0.f_2(this, 15));
    }

    public static void sendEvent(ProbeWsBridge bridge, Map<?, ?> event) {
        // Events are always posted to the main thread, whatever thread the socket callback runs
        // on.
        bridge.mainHandler.post(new androidx.fragment.app.e_2(22, bridge, event));
    }

    /** 关闭当前连接（幂等）；并补齐未完成的 connect。 */
    public void closeSocket(int code, String reason) {
        WebSocket s;
        // The socket is taken and cleared under the lock, so concurrent callers close a given
        // socket at most once.
        synchronized (lock) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                // Exceptions from close are ignored so that a pending connect below is still
                // answered.
                s.close(b0_2.a(code, 1000, 4999),
                    K6.j_2.C(123, reason));
            } catch (Exception ignored) {
            }
        }
        synchronized (lock) {
        }
        // A connect still waiting for its handshake is failed with "closed".
        if (pendingResult != null && !completed.get()) {
            completeWithError("closed");
        }
    }

    /** 补齐首握 pendingResult（closeSocket 竞争或失败）。返回是否由本次调用完成。 */
    public boolean completeWithError(String detail) {
        // This shares the once-only flag with onOpen. A false return tells the caller the result
        // was already settled and it should report through events instead.
        if (!completed.compareAndSet(false, true)) {
            return false;
        }
        b6.s_2 p = pendingResult;
        pendingResult = null;
        Runnable r21 = new androidx.fragment.app.e_2(21, p, detail);
        mainHandler.post(r21);
        return true;
    }
}
