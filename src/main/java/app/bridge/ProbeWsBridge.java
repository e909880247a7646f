/*
 * Connects Flutter to a probe WebSocket: the constructor registers a method channel handled by
 * ProbeChannelHandler and an event channel handled by ProbeWsStreamHandler. The socket, the
 * pending connect result and the event sink live here and are shared with ProbeWebSocketListener.
 * The completed flag makes the pending result a one-shot reply. That reply comes from whichever
 * happens first: handshake success, failure, or closeSocket.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.WebSocket;

public final class ProbeWsBridge {

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 保护 socket 的并发访问。 */
    public final Object lock = new Object();
    /** pendingResult 是否已回调（只回调一次）。 */
    public final AtomicBoolean completed = new AtomicBoolean(false);

    public EventChannel.EventSink session;
    public volatile long lastConnectionId = 0;

    public WebSocket socket;
    public MethodChannel.Result pendingResult;

    public ProbeWsBridge(Context context,
                         BinaryMessenger messenger) {
        this.context = context;
        MethodChannel methodChannel = new MethodChannel(messenger, "com.app.jiyun/probe_ws");
        methodChannel.setMethodCallHandler(new app.probe.ProbeChannelHandler(this, 18));

        EventChannel eventChannel = new EventChannel(messenger, "com.app.jiyun/probe_ws_events");
        eventChannel.setStreamHandler(new ProbeWsStreamHandler(this));
    }

    public static void sendEvent(ProbeWsBridge bridge, Map<?, ?> event) {
        // Events are always posted to the main thread, whatever thread the socket callback runs
        // on.
        // Events are dropped while nothing listens.
        bridge.mainHandler.post(() -> {
            EventChannel.EventSink sink = bridge.session;
            if (sink != null) {
                sink.success(event);
            }
        });
    }

    /** 关闭当前连接（幂等）；并补齐未完成的 connect。 */
    public void closeSocket(int code, String reason) {
        WebSocket s;
        // Taking the socket out under the lock means only one of several concurrent callers closes
        // it; the close itself runs outside the lock.
        synchronized (lock) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                // Codes are clamped to 1000–4999, e.g. 0 becomes 1000 and 5000 becomes 4999, and
                // the reason is cut to at most 123 characters; any exception from close is
                // ignored.
                s.close(RangesKt.coerceIn(code, 1000, 4999),
                    StringsKt.take(reason, 123));
            } catch (Exception ignored) {
            }
        }
        synchronized (lock) {
        }
        // A connect that is still waiting when the socket closes is answered with the error
        // "closed".
        if (pendingResult != null && !completed.get()) {
            completeWithError("closed");
        }
    }

    /** 补齐首握 pendingResult（closeSocket 竞争或失败）。返回是否由本次调用完成。 */
    public boolean completeWithError(String detail) {
        // Returns false without replying when the handshake or an earlier call has already
        // answered.
        if (!completed.compareAndSet(false, true)) {
            return false;
        }
        MethodChannel.Result p = pendingResult;
        pendingResult = null;
        // The detail doubles as the error code and the message.
        Runnable r21 = () -> p.error(detail, detail, null);
        mainHandler.post(r21);
        return true;
    }
}
