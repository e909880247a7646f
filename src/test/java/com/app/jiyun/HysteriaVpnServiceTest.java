/*
 * Drives HysteriaVpnService by calling onStartCommand directly under Robolectric, then checks the
 * reply broadcasts, the TUN builder settings, the vpn_ipc preferences and which descriptors are
 * open. setUp grants VPN consent, registers one receiver for the five ipc reply actions and
 * creates the service. tearDown sends HYSTERIA_STOP and stops DarkVpnBridge, whose INSTANCE is
 * shared by every test. Most tests call tunReady first, because START_VPN and the status and
 * teardown checks depend on the TUN that an action-less start intent sets up. Each reply is
 * matched to its request by the req_id the service echoes back.
 */
package com.app.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.app.jiyun.host.FdNative;
import com.app.jiyun.host.ShadowHostVpnService;
import com.app.jiyun.host.ShadowVpnServiceBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** HysteriaVpnService's jobs, each through the intent it answers, with the SDK stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class HysteriaVpnServiceTest {
    /**
     * Prefix of every reply action the service broadcasts; setUp and reply append the short action
     * names to it.
     */
    private static final String IPC = "com.app.jiyun.ipc.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps every reply so that each test can pick out the one for its own req_id; the
     * copy-on-write list lets reply iterate while the receiver appends.
     */
    private final List<Intent> replies = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };
    private HysteriaVpnService service;

    @Before
    public void setUp() {
        ShadowVpnService.setPrepareResult(null); // the user has given VPN consent
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"TUN_READY", "VPN_STARTED", "VPN_STOPPED", "STATUS_RESULT", "MTU_RESULT"}) {
            filter.addAction(IPC + a);
        }
        // Registered before the service is created, so a reply sent during creation still reaches
        // the list.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        service = Robolectric.buildService(HysteriaVpnService.class).create().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no TUN or SDK session carries into the
        // next test; request id 99 is never awaited.
        service.onStartCommand(new Intent("com.app.jiyun.HYSTERIA_STOP"), 0, 99);
        // The bridge is stopped as well, since its state lives in the shared INSTANCE and would
        // otherwise leak into later tests.
        DarkVpnBridge.INSTANCE.stopVPN();
        app.unregisterReceiver(receiver);
    }

    /**
     * Builds an intent with the given action, or with no action for the TUN setup request, puts
     * req_id, then adds the extras as alternating name/value pairs. An Integer value goes in as an
     * int and any other value is cast to String, so other types throw ClassCastException and an
     * odd count throws ArrayIndexOutOfBoundsException. reqId is also passed as the startId.
     */
    private int start(String action, int reqId, Object... extras) {
        Intent i = action == null ? new Intent() : new Intent(action);
        i.putExtra("req_id", reqId);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Integer) i.putExtra((String) extras[k], (Integer) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        return service.onStartCommand(i, 0, reqId);
    }

    /** The reply broadcast for reqId, as ipcReceiver would get it on the main thread. */
    private Intent reply(String action, int reqId) throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper on each round so that queued
        // broadcasts are delivered to the receiver before the list is searched.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent r : replies) {
                // The default of -2 means a reply without req_id never matches any id these tests
                // use.
                if (r.getAction().equals(IPC + action) && r.getIntExtra("req_id", -2) == reqId) return r;
            }
            Thread.sleep(20);
        }
        // Lists every reply that did arrive, so a wrong action or id is visible in the failure.
        throw new AssertionError("no " + action + " for req_id " + reqId + "; got " + replies);
    }

    private SharedPreferences ipc() {
        // The preferences file where the service records hy_running, hy_sdk_fd and hy_last_error.
        return app.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS);
    }

    private static boolean fdOpen(int fd) {
        // A descriptor counts as open when its /proc/self/fd entry exists, so this check needs a
        // Linux-style procfs on the host.
        return new File("/proc/self/fd/" + fd).exists();
    }

    private void tunReady() throws InterruptedException {
        start(null, 1, "tun_mtu", 1400, "inet4_routes_json", "[{\"address\":\"10.0.0.0\",\"prefix\":8}]",
                "ipv6_policy", "inet_only", "dns_server", "127.0.0.53");
        // fd_token 1 means the TUN is ready, and noConsentAnswersTunReadyFailure shows -1 for
        // failure. 0 is only the default used when the extra is missing.
        assertEquals(1, reply("TUN_READY", 1).getIntExtra("fd_token", 0));
    }

    @Test
    public void initialStartEstablishesTun() throws Exception {
        tunReady();
        ShadowVpnServiceBuilder b = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(1400, b.mtu);
        // Only the two IPv4 addresses appear here; the request without ipv6_policy in
        // badRouteJsonFallsBackToFullRouteAndClaimsIpv6 also gets an fdfe IPv6 address.
        assertEquals(Arrays.asList("172.19.0.1/24", "172.19.0.2/24"), b.addresses);
        assertEquals(Arrays.asList("10.0.0.0/8"), b.routes);
        assertEquals(Arrays.asList("127.0.0.53"), b.dnsServers);
        // The app's own package is excluded from the VPN, so its traffic goes around the tunnel.
        assertEquals(Arrays.asList(app.getPackageName()), b.disallowedApps);
        // owned() is the descriptor kept for the SDK, and it must be open once the TUN is ready.
        assertTrue(fdOpen(HysteriaVpnService.fdTracker.owned()));
        assertNull(ipc().getString("hy_last_error", null));
        // the VPN as ConnectivityManager shows it
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowVpnServiceBuilder.vpnNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(vpn);
        assertTrue(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        assertFalse(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
        LinkProperties lp = cm.getLinkProperties(vpn);
        assertEquals("tun0", lp.getInterfaceName());
        assertEquals("10.0.0.0/8", lp.getRoutes().get(0).getDestination().toString());
        assertEquals("127.0.0.53", lp.getDnsServers().get(0).getHostAddress());
    }

    @Test
    public void startVpnRunsSdkOnTunAndProtectsItsSocket() throws Exception {
        tunReady();
        // The START_VPN checks below show that this descriptor is the one the SDK receives,
        // through both hy_sdk_fd and the status's tun_fd.
        int sdkFd = HysteriaVpnService.fdTracker.owned();
        start("com.app.jiyun.hy.START_VPN", 2, "config", "{\"server\":\"127.0.0.1:4433\"}");
        assertNull(reply("VPN_STARTED", 2).getStringExtra("error"));
        assertTrue(ipc().getBoolean("hy_running", false));
        assertEquals(sdkFd, ipc().getInt("hy_sdk_fd", -1));
        JSONObject status = new JSONObject(DarkVpnBridge.INSTANCE.getStatus());
        assertTrue(status.getBoolean("running"));
        assertEquals(sdkFd, status.getInt("tun_fd"));
        // 1 is the byte the FD control server sends back after protecting a socket, as
        // fdControlServerProtectsReceivedFdAndAnswersOne also shows.
        assertEquals(1, status.getInt("protect_answer"));
        // the SDK's socket reached the FD control server and was protected
        assertEquals(1, ShadowHostVpnService.protectedFds().size());
        // The native side logs each protected descriptor to hysteria_native.log in the service's
        // files dir; the log text is also the assertion message.
        String log = new String(Files.readAllBytes(new File(service.getFilesDir(), "hysteria_native.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("protect fd=" + ShadowHostVpnService.protectedFds().get(0)));
    }

    @Test
    public void getStatusAnswersSdkStatus() throws Exception {
        tunReady();
        start("com.app.jiyun.hy.GET_STATUS", 3);
        JSONObject status = new JSONObject(reply("STATUS_RESULT", 3).getStringExtra("result"));
        // running is false because only the TUN was set up and START_VPN was never sent.
        assertFalse(status.getBoolean("running"));
    }

    @Test
    public void setMtuAnswersMtuResult() throws Exception {
        // SET_MTU is answered without any TUN set up first.
        start("com.app.jiyun.hy.SET_MTU", 4, "mtu", 1280);
        assertNull(reply("MTU_RESULT", 4).getStringExtra("error"));
        assertEquals(1280, new JSONObject(DarkVpnBridge.INSTANCE.getStatus()).getInt("mtu"));
    }

    @Test
    public void stopVpnStopsSdk() throws Exception {
        tunReady();
        // An empty config object is enough to start the SDK here.
        start("com.app.jiyun.hy.START_VPN", 5, "config", "{}");
        reply("VPN_STARTED", 5);
        start("com.app.jiyun.hy.STOP_VPN", 6);
        assertNull(reply("VPN_STOPPED", 6).getStringExtra("error"));
        assertFalse(ipc().getBoolean("hy_running", true));
        assertFalse(new JSONObject(DarkVpnBridge.INSTANCE.getStatus()).getBoolean("running"));
    }

    @Test
    public void hysteriaStopTearsDown() throws Exception {
        tunReady();
        int sdkFd = HysteriaVpnService.fdTracker.owned();
        // Read before the stop, because the stop sets the companion's descriptor to null.
        int baseFd = HysteriaVpnService.Companion.getTunDescriptor().getFd();
        int r = service.onStartCommand(new Intent("com.app.jiyun.HYSTERIA_STOP"), 0, 7);
        // START_NOT_STICKY, so the system does not restart the service after this stop.
        assertEquals(Service.START_NOT_STICKY, r);
        assertFalse(fdOpen(sdkFd));
        // the service's own TUN goes too, so the VPN interface is released
        assertFalse(fdOpen(baseFd));
        assertNull(HysteriaVpnService.Companion.getTunDescriptor());
        assertFalse(ipc().getBoolean("hy_running", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fdControlServerProtectsReceivedFdAndAnswersOne() throws Exception {
        // A plain action-less request comes first; the client then connects by name in the default
        // abstract namespace.
        start(null, 8);
        int[] pair = FdNative.socketpair(FdNative.SOCK_DGRAM);
        LocalSocket client = new LocalSocket();
        client.connect(new LocalSocketAddress(HysteriaVpnService.FD_CONTROL_SOCKET_NAME));
        // One end of a datagram socketpair travels as ancillary data with the single byte written
        // next. The server protects it and answers with the byte 1.
        client.setFileDescriptorsForSend(new FileDescriptor[] {FdNative.newFileDescriptor(pair[0])});
        client.getOutputStream().write(1);
        assertEquals(1, client.getInputStream().read());
        client.close();
        assertEquals(1, ShadowHostVpnService.protectedFds().size());
        // The test created the pair, so it closes both ends itself.
        FdNative.close(pair[0]);
        FdNative.close(pair[1]);
    }

    @Test
    public void startVpnWithoutTunAnswersTunFdUnavailable() throws Exception {
        start("com.app.jiyun.hy.START_VPN", 9, "config", "{}");
        String error = reply("VPN_STARTED", 9).getStringExtra("error");
        assertNotNull(error);
        // startsWith, because the error may carry more text after the tun_fd_unavailable code.
        assertTrue(error, error.startsWith("tun_fd_unavailable"));
    }

    @Test
    public void badRouteJsonFallsBackToFullRouteAndClaimsIpv6() throws Exception {
        // Malformed route JSON still yields a TUN rather than a failed request.
        start(null, 10, "inet4_routes_json", "not json");
        assertEquals(1, reply("TUN_READY", 10).getIntExtra("fd_token", 0));
        ShadowVpnServiceBuilder b = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(Arrays.asList("0.0.0.0/0", "2000:0:0:0:0:0:0:0/3"), b.routes);
        assertTrue(b.addresses.contains("fdfe:dcba:9876:0:0:0:0:1/126"));
        assertEquals(1350, b.mtu);
        assertEquals(Arrays.asList("8.8.8.8"), b.dnsServers);
    }

    @Test
    public void noConsentAnswersTunReadyFailure() throws Exception {
        // A non-null prepare intent means consent has not been given, so establishing the TUN
        // fails and the error is recorded.
        ShadowVpnService.setPrepareResult(new Intent());
        start(null, 11);
        assertEquals(-1, reply("TUN_READY", 11).getIntExtra("fd_token", 0));
        assertEquals("tun_establish_failed", ipc().getString("hy_last_error", null));
    }

    @Test
    public void withoutNativeLibrariesTheServiceRecordsItAndStops() throws Exception {
        File lib = new File("target/native/libhysteria.so");
        File away = new File("target/native/libhysteria.so.away");
        // librariesLoaded is static, so it is set with a null target. Resetting it to false makes
        // the next create try to load again, which fails while the .so is renamed away.
        java.lang.reflect.Field loaded = HysteriaVpnService.class.getDeclaredField("librariesLoaded");
        loaded.setAccessible(true);
        assertTrue(lib.renameTo(away));
        try {
            loaded.setBoolean(null, false);
            HysteriaVpnService bare = Robolectric.buildService(HysteriaVpnService.class).create().get();
            assertEquals("native_libs_missing", ipc().getString("hy_last_error", null));
            assertTrue(shadowOf(bare).isStoppedBySelf());
        } finally {
            // The file and the flag are both restored in finally, so later tests still have the
            // native library.
            assertTrue(away.renameTo(lib));
            loaded.setBoolean(null, true);
        }
    }
}
