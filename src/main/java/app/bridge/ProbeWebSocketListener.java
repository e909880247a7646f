/*
 * Relays OkHttp callbacks for one probe WebSocket connection to its ProbeWsBridge. Whichever comes
 * first, handshake success or failure, answers the pending connect call once, guarded by the
 * bridge's completed flag. Later traffic and closure become event maps, each tagged with
 * connectionId, and are pushed through sendEvent to the Flutter event stream. Text frames are
 * forwarded as message events, while binary frames get an error event and a 1002 close.
 */
package app.bridge;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class ProbeWebSocketListener extends WebSocketListener {

    public final long connectionId;
    public final ProbeWsBridge owner;

    public ProbeWebSocketListener(long connectionId, ProbeWsBridge owner) {
        this.connectionId = connectionId;
        this.owner = owner;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        int code = response.code();
        Log.i("ProbeV1WS", "handshake ok conn=" + connectionId + " httpStatus=" + code);
        // Losing the compare-and-set means the pending call was already answered through
        // completeWithError, so no second reply is sent.
        if (!owner.completed.compareAndSet(false, true)) {
            return;
        }
        // The result is copied to a local before the field is cleared, so the posted lambda still
        // holds it; the reply runs on the main thread.
        MethodChannel.Result p = owner.pendingResult;
        owner.pendingResult = null;
        owner.mainHandler.post(() -> p.success(null));
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        ProbeWsBridge.sendEvent(owner, MapsKt.mapOf(new Pair[] {
                new Pair("event", "message"),
                new Pair("data", text),
                new Pair("connectionId", connectionId)
        }));
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        ProbeWsBridge.sendEvent(owner, MapsKt.mapOf(new Pair[] {
                new Pair("event", "error"),
                new Pair("message", "binary_message_not_allowed"),
                new Pair("connectionId", connectionId)
        }));
        // 1002 is the RFC 6455 close code for a protocol error.
        webSocket.close(1002, "binary_message_not_allowed");
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        // Echoing the peer's code and reason completes the closing handshake. onClosed follows. A
        // close frame without a code arrives as 1005, which may not be sent, so 1000 answers it.
        webSocket.close(code == 1005 ? 1000 : code, reason);
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        Log.i("ProbeV1WS", "closed conn=" + connectionId + " code=" + code + " reason=" + reason);
        ProbeWsBridge.sendEvent(owner, MapsKt.mapOf(new Pair[] {
                new Pair("event", "closed"),
                new Pair("code", code),
                new Pair("reason", reason),
                new Pair("connectionId", connectionId)
        }));
        synchronized (owner.lock) {
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        String msg = t.getMessage();
        if (msg == null) {
            // A throwable without a message is described by its class name, e.g.
            // SocketTimeoutException.
            msg = t.getClass().getSimpleName();
        }
        Log.w("ProbeV1WS", "connection failed conn=" + connectionId
                + " type=" + t.getClass().getSimpleName()
                + " httpStatus=" + (response != null ? response.code() : -1));
        // 首握尚未回调时由 completeWithError 回调；否则作为事件推送
        if (!owner.completeWithError(msg)) {
            ProbeWsBridge.sendEvent(owner, MapsKt.mapOf(new Pair[] {
                    new Pair("event", "error"),
                    new Pair("message", msg),
                    new Pair("connectionId", connectionId)
            }));
            // With no HTTP response the closed event uses 1006, the RFC 6455 code for abnormal
            // closure; otherwise it carries the HTTP status code of the response.
            int code = response != null ? response.code() : 1006;
            ProbeWsBridge.sendEvent(owner, MapsKt.mapOf(new Pair[] {
                    new Pair("event", "closed"),
                    new Pair("code", code),
                    new Pair("reason", msg),
                    new Pair("connectionId", connectionId)
            }));
        }
        synchronized (owner.lock) {
        }
    }
}
