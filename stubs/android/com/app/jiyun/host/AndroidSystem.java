// Stand-in for the Android system around the app under Robolectric: it starts the services the app asks
// for and destroys those that stop themselves, answers the VPN consent prompt, changes the default
// network with the system's callbacks, and lets time pass for the main looper and background work.
package com.app.jiyun.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import com.app.jiyun.MainActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

public final class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private int broadcastsSeen;
    private Network underlying;
    public ActivityController<MainActivity> activity;

    public MainActivity startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return activity.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Runs what is due on the main looper and delivers service starts until nothing is left. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                deliver(start);
                busy = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                ServiceController<? extends Service> c = services.get(name);
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    services.remove(name);
                    c.destroy();
                    busy = true;
                }
            }
        }
    }

    /** The system delivers an intent to a service, creating it first when it does not run. */
    @SuppressWarnings("unchecked")
    public void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** Lets ms pass on the main looper's clock and in real time, so background threads run too. */
    public void advance(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pump();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Advances time until the condition holds or timeoutMs pass; returns the condition. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            advance(20);
        }
        return true;
    }

    /** Broadcasts sent since the last call. */
    public List<Intent> newBroadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> fresh = new ArrayList<>(all.subList(Math.min(broadcastsSeen, all.size()), all.size()));
        broadcastsSeen = all.size();
        return fresh;
    }

    /** The user answers the pending VPN consent prompt; a yes is remembered, as Android does. */
    public boolean consent(boolean ok) {
        Activity a = activity.get();
        org.robolectric.shadows.ShadowActivity.IntentForResult pending = shadowOf(a).getNextStartedActivityForResult();
        if (pending == null) return false;
        if (ok) ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(pending.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        pump();
        return true;
    }

    /** The default network becomes wifi, cellular or none; the registered callbacks hear of it. */
    public void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        Network old = underlying;
        if (old != null) {
            scm.removeNetwork(old);
            for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onLost(old);
            underlying = null;
        }
        // Robolectric's default networks are dropped so only the chosen one remains.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) scm.removeNetwork(n);
        }
        if (kind.equals("none")) {
            // No default network; the VPN's own network stays (setActiveNetworkInfo(null) would drop every network).
            scm.setDefaultNetworkActive(false);
            pump();
            return;
        }
        boolean wifi = kind.equals("wifi");
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // Robolectric finds the active network by its type, so the id is the type.
        Network net = ShadowNetwork.newInstance(type);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        scm.addNetwork(net, info);
        scm.setActiveNetworkInfo(info);
        NetworkCapabilities caps = new NetworkCapabilities.Builder()
                .addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        scm.setNetworkCapabilities(net, caps);
        LinkProperties lp = new LinkProperties();
        // The machine's own interface, so lookups by name (index, addresses, MTU) find it.
        lp.setInterfaceName(hostInterface());
        scm.setLinkProperties(net, lp);
        scm.setDefaultNetworkActive(true);
        underlying = net;
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) {
            cb.onAvailable(net);
            cb.onCapabilitiesChanged(net, caps);
            cb.onLinkPropertiesChanged(net, lp);
        }
        pump();
    }

    private static String hostInterface() {
        try {
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) return ni.getName();
            }
        } catch (java.net.SocketException ignored) {
        }
        return "lo";
    }

    /** The handler the app registered for a channel (a MethodCallHandler or a StreamHandler). */
    public Object handler(String channel) {
        return activity.get().getFlutterEngine().getDartExecutor().getMessageHandler(channel);
    }

    public void call(String channel, String method, Object args, MethodChannel.Result result) {
        Object h = handler(channel);
        if (!(h instanceof MethodChannel.MethodCallHandler)) {
            result.notImplemented();
            return;
        }
        ((MethodChannel.MethodCallHandler) h).onMethodCall(new io.flutter.plugin.common.MethodCall(method, args), result);
    }

    public boolean listen(String channel, EventChannel.EventSink sink) {
        Object h = handler(channel);
        if (!(h instanceof EventChannel.StreamHandler)) return false;
        ((EventChannel.StreamHandler) h).onListen(null, sink);
        return true;
    }

    public void destroy() {
        activity.pause().stop().destroy();
        pump();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
