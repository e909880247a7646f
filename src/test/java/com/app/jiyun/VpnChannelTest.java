/*
 * Drives the app's com.app.jiyun/vpn method channel from the Dart side under Robolectric, with
 * AndroidSystem playing the system around MainActivity. start() sets up a MainActivity before each
 * test. Calls then go through call(), which builds the argument map from key/value pairs and
 * advances simulated and real time until a reply lands or 10 seconds pass. The tests check SDK
 * answers, VPN start and stop as seen in getVpnState, getStatus and IpcPrefs, the logcat dump,
 * flow diagnostics, the hysteria request/reply path, and consent handling for prepareVpn and
 * startMivpn.
 */
package com.app.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import app.util.IpcPrefs;
import com.app.jiyun.host.AndroidSystem;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {
    private final AndroidSystem system = new AndroidSystem();
    private MainActivity activity;

    @Before
    public void start() {
        activity = system.startActivity();
    }

    private Replies call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments alternate key and value, so call("setMTU", "mtu", 1280) sends {mtu=1280}; an
        // odd count throws ArrayIndexOutOfBoundsException and a non-String key a
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Replies r = new Replies();
        system.call("com.app.jiyun/vpn", method, args, r);
        // await pumps the main looper and sleeps in 20 ms steps, so replies posted from background
        // threads arrive too; a call left unanswered fails here with the method's name.
        assertTrue(method + " answered", system.await(r::answered, 10_000));
        return r;
    }

    @Test
    public void sdkJobsAnswerOnTheMainChannel() throws Exception {
        assertEquals("1.0.0-standin", call("getVersion").value);
        assertTrue(((String) call("getRouteConfig", "route_key", "global").value).contains("0.0.0.0"));
        // A valid MTU is acknowledged with a null success value.
        assertNull(call("setMTU", "mtu", 1280).value);
        // The SDK's refusal is passed on as the success value, as setMtu does.
        assertTrue(((String) call("setMTU", "mtu", 10).value).startsWith("mtu_out_of_range"));
        assertTrue(new JSONObject((String) call("getStatus").value).has("running"));
        // Port 0 binds a free loopback port that accepts, so probeNode gets a reachable node and
        // reports latency_ms; the port-1 node below is expected to refuse, so that reply carries
        // error.
        try (ServerSocket node = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String node1 = "{\"host\":\"127.0.0.1\",\"port\":" + node.getLocalPort() + "}";
            assertTrue(new JSONObject((String) call("probeNode", "node", node1).value).has("latency_ms"));
        }
        String closed = "{\"host\":\"127.0.0.1\",\"port\":1}";
        assertTrue(new JSONObject((String) call("probeNode", "node", closed).value).has("error"));
    }

    @Test
    public void startAndStopVpnWriteHysteriaState() throws Exception {
        File tun = File.createTempFile("tun", ".bin");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        // The temp file, opened read/write, yields a real file descriptor; its number goes into
        // the config as tun_fd and is also passed as sdk_fd.
        String config = "{\"server\":\"127.0.0.1:4433\",\"tun_fd\":" + pfd.getFd() + "}";
        // kinds.get(0) checks that the first reply was a success, not an error.
        assertEquals("success", call("startVPN", "config", config, "sdk_fd", pfd.getFd()).kinds.get(0));
        assertEquals(true, ((Map<?, ?>) call("getVpnState").value).get("hy_running"));
        assertTrue(new JSONObject((String) call("getStatus").value).getBoolean("running"));
        assertNull(call("stopVPN").value);
        assertEquals(false, ((Map<?, ?>) call("getVpnState").value).get("hy_running"));
        assertFalse(new JSONObject((String) call("getStatus").value).getBoolean("running"));
        // A config that is not JSON: the SDK's error is kept as hy_last_error and the VPN is not running.
        Object err = call("startVPN", "config", "not json", "sdk_fd", -1).value;
        assertTrue(String.valueOf(err), String.valueOf(err).startsWith("config_invalid_json"));
        assertEquals(err, IpcPrefs.get(activity).getString("hy_last_error", null));
        // The default true makes this fail when hy_running is missing, so the call must have
        // written false explicitly.
        assertFalse(IpcPrefs.get(activity).getBoolean("hy_running", true));
    }

    @Test
    public void dumpLogcatWritesTheAppLogToAFile() throws Exception {
        Log.i("HysteriaMain", "marker-for-dump");
        String path = (String) call("dumpLogcat").value;
        assertTrue(path, path.contains("hysteria_logcat_"));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("marker-for-dump"));
    }

    @Test
    public void diagnosticsReportTheVpnNetworkKernelStatsAndSelfProbe() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            IpcPrefs.get(activity).edit().putString("self_probe_host", "127.0.0.1")
                    .putInt("self_probe_port", listener.getLocalPort())
                    .putString("mv_kernel_stats", System.currentTimeMillis() + "|3|100|200|true").commit();
            Map<?, ?> before = (Map<?, ?>) call("getVpnFlowDiagnostics").value;
            // No VPN service has started yet, so the diagnostics carry no vpn_iface.
            assertFalse(before.containsKey("vpn_iface"));
            assertEquals(3, before.get("kernel_connections_out"));
            assertEquals(true, before.get("kernel_traffic_available"));
            assertTrue(String.valueOf(before.get("self_probe_local")).contains("127.0.0.1"));
            // With a Hysteria TUN up, the VPN network shows as Android shows it.
            ShadowVpnService.setPrepareResult(null);
            // deliver creates HysteriaVpnService and starts it; pump then runs whatever that start
            // queued on the main looper.
            system.deliver(new Intent().setClass(activity, HysteriaVpnService.class));
            system.pump();
            // Unparseable stats make the diagnostics leave out kernel_connections_out instead of
            // failing the call.
            IpcPrefs.get(activity).edit().putString("mv_kernel_stats", "garbled").commit();
            Map<?, ?> after = (Map<?, ?>) call("getVpnFlowDiagnostics").value;
            assertEquals("tun0", after.get("vpn_iface"));
            assertEquals(true, after.get("vpn_has_default_v4"));
            assertFalse(after.containsKey("kernel_connections_out"));
        }
    }

    private Replies hysteria(String action, Map<String, Object> extras) {
        // A null action is passed through unchanged, as the first hysteria request in the consent
        // test does.
        return call("hysteria", "action", action, "extras", extras);
    }

    @Test
    public void consentThenHysteriaRequestsAreAnsweredByTheirReplies() {
        Replies prepare = new Replies();
        // The call goes straight to system.call, not through call(), because the reply waits for
        // the consent prompt, and call()'s await would time out first.
        system.call("com.app.jiyun/vpn", "prepareVpn", null, prepare);
        assertFalse("waits for the user", prepare.answered());
        system.consent(false);
        // A refusal answers prepareVpn with success and false, not an error.
        assertEquals(false, prepare.value);
        prepare = new Replies();
        system.call("com.app.jiyun/vpn", "prepareVpn", null, prepare);
        system.consent(true);
        assertEquals(true, prepare.value);
        Map<String, Object> tun = new HashMap<>();
        tun.put("tun_mtu", 1400);
        Map<?, ?> ready = (Map<?, ?>) hysteria(null, tun).value;
        // The first request, with no action, is answered with fd_token 1 and a req_id that later
        // requests must exceed.
        assertEquals(1, ready.get("fd_token"));
        Map<String, Object> mtu = new HashMap<>();
        mtu.put("mtu", 1280);
        Map<?, ?> mtuReply = (Map<?, ?>) hysteria("com.app.jiyun.hy.SET_MTU", mtu).value;
        assertFalse(mtuReply.containsKey("error"));
        assertTrue((Integer) mtuReply.get("req_id") > (Integer) ready.get("req_id"));
        Map<?, ?> started = (Map<?, ?>) hysteria("com.app.jiyun.hy.START_VPN", new HashMap<>()).value;
        assertFalse(String.valueOf(started.get("error")), started.containsKey("error"));
        assertTrue(((String) ((Map<?, ?>) hysteria("com.app.jiyun.hy.GET_STATUS", new HashMap<>()).value).get("result")).contains("\"running\":true"));
        assertFalse(((Map<?, ?>) hysteria("com.app.jiyun.hy.STOP_VPN", new HashMap<>()).value).containsKey("error"));
        // A request no reply broadcast answers succeeds at once.
        assertNull(hysteria("com.app.jiyun.HYSTERIA_STOP", new HashMap<>()).value);
    }

    @Test
    public void startMivpnWaitsForConsentAndARefusalIsPermissionDenied() {
        Replies refused = new Replies();
        Map<String, Object> args = new HashMap<>();
        args.put("config", "{}");
        system.call("com.app.jiyun/vpn", "startMivpn", args, refused);
        system.consent(false);
        // Unlike prepareVpn, a refused startMivpn replies with the error PERMISSION_DENIED.
        assertEquals("error PERMISSION_DENIED", refused.kinds.get(0));
        Replies started = new Replies();
        system.call("com.app.jiyun/vpn", "startMivpn", args, started);
        system.consent(true);
        assertEquals("success", started.kinds.get(0));
        // After consent the service was started, and AndroidSystem now tracks it.
        assertTrue(system.service(MivpnVpnService.class) != null);
    }
}
