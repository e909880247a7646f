/*
 * One adapter class answers many callback interfaces, and each method casts the shared target to
 * the type that method expects, so an instance works only through the interface that matches what
 * it was built with. The largest path is the method channel handler, which runs send, close and
 * connect calls against a ProbeWsBridge. Connect closes any old socket, records a new connection
 * id, picks a non-VPN underlying network and opens an OkHttp WebSocket, while send and close check
 * that id to reject stale callers. The other methods build track choices, score codecs, convert
 * times, unpack key events, queue camera images and schedule camera work on executors.
 */
package app.probe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.View;

import app.bridge.ProbeWebSocketListener;
import app.bridge.UnderlyingNetworkDns;
import app.bridge.ProbeWsBridge;
import app.bridge.VpnSocketFactory;

import camera.ZslControl;

import collect.ReadOnlyList;

import com.app.jiyun.HysteriaVpnService;
import com.app.jiyun.MivpnVpnService;

import imaging.CameraAvailabilitySource;
import imaging.ImageFrame;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import media.TrackGroupInfo;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.internal.Util;

import org.json.JSONException;
import org.json.JSONObject;

import reader.ImageAvailableListener;
import reader.ImageSource;

import kotlin.text.StringsKt;

/**
 * The kind field matters only to runAsync; every other method ignores it and relies on target
 * alone, so calling a method whose cast does not fit target throws ClassCastException.
 */
public final class ProbeChannelHandler implements EventListener.Factory, matching.ViewMatcher, codec.CandidateScorer, channel.MessageReply, selection.TrackChoiceFactory, mapping.ValueMapper, seek.TimeConverter, futures.Resolver, ImageAvailableListener, MethodChannel.MethodCallHandler {
    public final int kind;
    /**
     * Its required type changes per method, for example a Class array for isInstanceOfAny or a
     * Kotlin Function1 for apply.
     */
    public final Object target;

    @Override
    public ReadOnlyList buildSelections(int index, TrackGroupInfo group, int[] trackFlags) {
        // Builds one TrackChoice per track index from 0 to group.length - 1, each paired with its
        // own flag, so trackFlags needs at least group.length entries; a group of length 0 yields
        // an empty list.
        selection.SelectionParameters owner = (selection.SelectionParameters) this.target;
        collect.ReadOnlyListBuilder builder = collect.ReadOnlyLists.builder();
        for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
            builder.add(new selection.TrackChoice(index, group, trackIndex, owner, trackFlags[trackIndex]));
        }
        return builder.build();
    }

    @Override
    public EventListener create(Call call) {
        // Hands back the same EventListener for every call, so all calls share one listener.
        return (EventListener) this.target;
    }

    @Override
    public void onKeyEventHandled(Object message) {
        // The target is another instance of this class whose own target is the key callback. A
        // null message, or one whose handled field cannot be read, completes with false.
        ProbeChannelHandler self = (ProbeChannelHandler) this.target;
        boolean handled = false;
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((keys.KeyEventCallback) self.target).complete(handled);
    }

    @Override
    public values.MappedValue apply(Object value) {
        // Delegates to the wrapped Kotlin function and casts its result, so a function returning
        // another type fails here rather than at the caller.
        return (values.MappedValue) ((kotlin.jvm.functions.Function1) this.target).invoke(value);
    }

    @Override
    public void onImageAvailable(ImageSource source) {
        ZslControl zsl = (ZslControl) this.target;
        try {
            // A null image means none is ready and nothing is queued; an IllegalStateException
            // from the reader is logged and swallowed, leaving the buffer unchanged.
            ImageFrame image = source.acquireLatestImage();
            if (image != null) {
                zsl.imageBuffer.enqueue(image);
            }
        } catch (IllegalStateException e) {
            Log.e("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
        }
    }

    @Override
    public int matchesCandidate(Object item) {
        media.TrackFormat context = (media.TrackFormat) this.target;
        codec.CodecInfo candidate = (codec.CodecInfo) item;
        String name = candidate.mimeType;
        // Returns 1 only when the codec's MIME type equals the format's sample type or its
        // alternative type and isSupported also accepts the format; every other case scores 0.
        if (name.equals(context.sampleMimeType) || name.equals(codec.CodecLookup.alternativeMimeType(context))) {
            if (candidate.isSupported(context, false)) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public long toClampedTime(long timeUs) {
        seek.StreamInfo track = (seek.StreamInfo) this.target;
        // Converts microseconds to a sample index and clamps it into the valid range. Example:
        // 500000 µs at 44100 Hz gives 22050, which is kept if totalSamples is above 22050; a
        // negative time yields 0. totalSamples must be at least 1, because coerceIn rejects a
        // range whose minimum exceeds its maximum.
        return kotlin.ranges.RangesKt.coerceIn(timeUs * track.sampleRate / 1000000L, 0L, track.totalSamples - 1L);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        ProbeWsBridge bridge = (ProbeWsBridge) this.target;
        String method = call.method;
        if (method != null) {
            // Switching on hashCode picks a candidate and equals confirms it, so a different name
            // with the same hash breaks out to notImplemented.
            switch (method.hashCode()) {
                case 3526536:
                    if (method.equals("send")) {
                        // A missing data argument sends an empty text frame.
                        String data = call.argument("data");
                        if (data == null) {
                            data = "";
                        }
                        Number connectionIdArg = call.argument("connection_id");
                        // connection_id may arrive as any Number and is widened to long; when it
                        // is absent, the stale check is skipped.
                        Long connectionId = connectionIdArg != null ? Long.valueOf(connectionIdArg.longValue()) : null;
                        // Holding bridge.lock keeps the id check, the socket read and the send
                        // together as one step with respect to other code that takes the same
                        // lock; the success reply is sent after the lock is released.
                        synchronized (bridge.lock) {
                            if (connectionId != null) {
                                long activeId = bridge.lastConnectionId;
                                if (connectionId.longValue() != activeId) {
                                    result.error("stale_connection", "connection superseded", null);
                                    return;
                                }
                            }
                            WebSocket webSocket = bridge.socket;
                            if (webSocket == null) {
                                result.error("not_connected", "probe websocket is not connected", null);
                                return;
                            }
                            // OkHttp's send returns false when the message cannot be queued, for
                            // example when the outgoing buffer is full or the socket is closing.
                            if (!webSocket.send(data)) {
                                result.error("send_failed", "probe websocket send buffer full", null);
                                return;
                            }
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 94756344:
                    if (method.equals("close")) {
                        Integer codeArg = call.argument("code");
                        // Defaults to code 1000 and reason client_close when those arguments are
                        // absent.
                        int code = codeArg != null ? codeArg.intValue() : 1000;
                        String reason = call.argument("reason");
                        if (reason == null) {
                            reason = "client_close";
                        }
                        Number connectionIdArg = call.argument("connection_id");
                        Long connectionId = connectionIdArg != null ? Long.valueOf(connectionIdArg.longValue()) : null;
                        // A close for a superseded connection still reports success but leaves the
                        // current socket open.
                        if (connectionId != null) {
                            long activeId = bridge.lastConnectionId;
                            if (connectionId.longValue() != activeId) {
                                Log.i("ProbeV1WS", "ignore stale close conn=" + connectionId + " active=" + activeId + " reason=" + reason);
                                result.success(null);
                                return;
                            }
                        }
                        bridge.closeSocket(code, reason);
                        result.success(null);
                        return;
                    }
                    break;
                case 951351530:
                    if (method.equals("connect")) {
                        String urlArg = call.argument("url");
                        String url = urlArg != null ? urlArg : "";
                        Boolean vpnConnectedArg = call.argument("vpn_connected");
                        boolean vpnConnected = vpnConnectedArg != null ? vpnConnectedArg.booleanValue() : false;
                        Number connectionIdArg = call.argument("connection_id");
                        // A missing connection_id is recorded as 0.
                        long connectionId = connectionIdArg != null ? connectionIdArg.longValue() : 0L;
                        if (StringsKt.isBlank(url)) {
                            result.error("invalid_url", "missing websocket url", null);
                            return;
                        }
                        // The previous socket is closed with 1001 before the new id is stored, and
                        // the reply is parked in pendingResult with completed reset, so result is
                        // not answered directly on this method's success path; the error paths
                        // below go through the bridge.
                        bridge.closeSocket(1001, "reconnect");
                        bridge.lastConnectionId = connectionId;
                        bridge.completed.set(false);
                        bridge.pendingResult = result;
                        // MODE_MULTI_PROCESS reloads the flag from storage rather than taking it
                        // from a copy cached in this process.
                        boolean hyRunning = bridge.context.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).getBoolean("hy_running", false);
                        // The socket is protected from the tunnel only while a VPN is up.
                        boolean protect = vpnConnected && (hyRunning || HysteriaVpnService.instance != null || MivpnVpnService.instance != null);
                        // Example: vpn_connected true and hy_running true, with neither service
                        // instance set, gives protect true and fails here, so the preference flag
                        // alone cannot satisfy this check.
                        if (protect && HysteriaVpnService.instance == null && MivpnVpnService.instance == null) {
                            bridge.completeWithError("vpn_protect_failed");
                            return;
                        }
                        Object systemService = bridge.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Without a ConnectivityManager the network stays null.
                        ConnectivityManager manager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
                        Network network = null;
                        // Picks a non-VPN internet network: Wi-Fi first, then Ethernet, then cellular.
                        if (manager != null) {
                            Network wifi = null;
                            Network cellular = null;
                            for (Network candidate : manager.getAllNetworks()) {
                                NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                                // Keeps only networks without VPN transport that have internet. The
                                // first Wi-Fi ends the scan. Ethernet shares the wifi slot but a
                                // later Wi-Fi replaces it. Only the first cellular is kept.
                                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                        wifi = candidate;
                                        break;
                                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                        if (cellular == null) {
                                            cellular = candidate;
                                        }
                                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && wifi == null) {
                                        wifi = candidate;
                                    }
                                }
                            }
                            // Example: networks in the order cellular A, Ethernet B, Wi-Fi C give
                            // C; Ethernet B then cellular A give B; cellular A alone gives A.
                            if (wifi != null) {
                                network = wifi;
                            } else {
                                network = cellular == null ? network : cellular;
                            }
                        }
                        // A null network is accepted when not protecting, and it is still passed
                        // to the socket factory and the DNS.
                        if (protect && network == null) {
                            bridge.completeWithError("no_underlying_network");
                            return;
                        }
                        SocketFactory socketFactory = new VpnSocketFactory(protect, network);
                        UnderlyingNetworkDns dns = new UnderlyingNetworkDns(network);
                        OkHttpClient.Builder builder = new OkHttpClient.Builder().socketFactory(socketFactory).dns(dns);
                        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                        // Connect attempts time out after 10000 ms. In OkHttp, zero read and write
                        // timeouts mean no timeout and a zero ping interval disables pings, and a
                        // failed connection is not retried.
                        OkHttpClient okHttpClient = builder.connectTimeout(10000L, timeUnit).readTimeout(0L, timeUnit).writeTimeout(0L, timeUnit).pingInterval(0L, timeUnit).retryOnConnectionFailure(false).build();
                        Request request = null;
                        try {
                            // Request.Builder throws IllegalArgumentException for URLs it cannot
                            // parse, including schemes other than http, https, ws and wss.
                            request = new Request.Builder().url(url).build();
                        } catch (IllegalArgumentException e) {
                            bridge.completeWithError("invalid_url");
                        }
                        // On a bad URL the error has already gone through completeWithError and
                        // request stays null, so the method just returns.
                        if (request != null) {
                            Log.i("ProbeV1WS", "connecting host=" + request.url().host() + " path=" + request.url().encodedPath() + " vpn=" + vpnConnected + " protect=" + protect + " underlying=" + (network != null));
                            // The socket is stored as soon as newWebSocket returns, before the
                            // handshake finishes, so a send or close arriving meanwhile acts on
                            // this socket.
                            bridge.socket = okHttpClient.newWebSocket(request, new ProbeWebSocketListener(connectionId, bridge));
                            return;
                        }
                        return;
                    }
                    break;
            }
        }
        // Reached for a null method name, any unlisted method, or a hash match whose name differs.
        result.notImplemented();
    }

    @Override
    public Object runAsync(futures.Completer completer) {
        // Kind 14 schedules session-configuration work, and any other kind treats target as a
        // camera availability source. Each case runs a CompleterTask on the target's executor and
        // returns a label string describing the pending work.
        switch (this.kind) {
            case 14: {
                camera.SessionConfigurator configurator = (camera.SessionConfigurator) this.target;
                configurator.executor.execute(new camera.CompleterTask(13, configurator, completer));
                return "updateSessionConfigAsync";
            }
            default: {
                CameraAvailabilitySource source = (CameraAvailabilitySource) this.target;
                source.executor.execute(new camera.CompleterTask(18, source, completer));
                return "FetchData for CameraAvailability";
            }
        }
    }

    public ProbeChannelHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean isInstanceOfAny(View view) {
        // Returns true at the first class the view is an instance of; an empty array, or a null
        // view, gives false.
        Class[] classes = (Class[]) this.target;
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
