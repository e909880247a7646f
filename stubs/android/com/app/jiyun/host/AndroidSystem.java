// Stand-in for the Android system around the app under Robolectric: it starts the services the app asks
// for and destroys those that stop themselves, answers the VPN consent prompt, changes the default
// network with the system's callbacks, revokes the VPN, and lets time pass for the main looper and
// background work.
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

    /**
     * The default network becomes wifi, cellular or none, in Android's order: a new network is added,
     * made default and announced (onAvailable, capabilities, link properties) before the old one goes;
     * none loses the current one. The app registers default-network callbacks only, and Android tells
     * those of a lost network only when no other takes its place (NetworkCallback.onLost).
     */
    public void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        // The callbacks come from here alone: Robolectric's own would follow its state, not Android's order.
        scm.setNetworkCallbacksEnabled(false);
        Network old = underlying;
        if (kind.equals("none")) {
            // No default network; the VPN's own network stays (setActiveNetworkInfo(null) would drop every network).
            underlying = null;
            dropAllBut(cm, null);
            scm.setDefaultNetworkActive(false);
            if (old != null) for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(scm.getNetworkCallbacks())) cb.onLost(old);
            pump();
            return;
        }
        int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // Robolectric finds the active network by its type, so the id is the type.
        Network net = ShadowNetwork.newInstance(type);
        if (net.equals(old)) return;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        scm.addNetwork(net, info);
        scm.setActiveNetworkInfo(info);
        NetworkCapabilities.Builder capsBuilder = new NetworkCapabilities.Builder()
                .addTransportType(type == ConnectivityManager.TYPE_WIFI ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // As Android marks them: Wi-Fi is unmetered, cellular metered.
        if (type == ConnectivityManager.TYPE_WIFI) capsBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        NetworkCapabilities caps = capsBuilder.build();
        scm.setNetworkCapabilities(net, caps);
        LinkProperties lp = new LinkProperties();
        // The machine's own interface, so lookups by name (index, addresses, MTU) find it.
        lp.setInterfaceName(hostInterface());
        scm.setLinkProperties(net, lp);
        scm.setDefaultNetworkActive(true);
        underlying = net;
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(scm.getNetworkCallbacks())) {
            cb.onAvailable(net);
            cb.onCapabilitiesChanged(net, caps);
            cb.onLinkPropertiesChanged(net, lp);
        }
        // Then the old network goes, and Robolectric's default networks with it.
        dropAllBut(cm, net);
        pump();
    }

    /** Removes every network but keep and the VPN's own. */
    private static void dropAllBut(ConnectivityManager cm, Network keep) {
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (!n.equals(keep) && (c == null || !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) shadowOf(cm).removeNetwork(n);
        }
    }

    /**
     * The system takes the VPN away (the user switches it off, or another VPN app is prepared): each
     * running VpnService hears onRevoke(). Returns how many did.
     */
    public int revoke() {
        int n = 0;
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            if (!(c.get() instanceof VpnService)) continue;
            ((VpnService) c.get()).onRevoke();
            n++;
        }
        pump();
        return n;
    }

    private static String hostInterface() {
        try {
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && !ni.getInterfaceAddresses().isEmpty()) return ni.getName();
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
