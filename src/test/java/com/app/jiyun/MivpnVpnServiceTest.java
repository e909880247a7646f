/*
 * Runs MivpnVpnService through AndroidSystem, which delivers intents, network changes, broadcasts
 * and time. It checks the TUN the service builds, the sequence of STATUS_EVENT broadcasts, the
 * vpn_ipc preferences and the platform callbacks the service gives libbox. setUp grants consent,
 * writes a three-byte rule-set under files/rule-sets and puts the device on Wi-Fi. start launches
 * the service through VpnStarter with a config whose __LOG_FILE__ and __RULE_SET_DIR__
 * placeholders the service must resolve. drain gathers status events into events, and tearDown
 * stops any service still running and waits until it is gone.
 */
package com.app.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import app.util.VpnStarter;
import com.app.jiyun.host.AndroidSystem;
import com.app.jiyun.host.FdNative;
import com.app.jiyun.host.ShadowDnsResolver;
import com.app.jiyun.host.ShadowVpnServiceBuilder;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** MivpnVpnService on the libbox stand-in, driven as the system and the UI drive it. */
@RunWith(RobolectricTestRunner.class)
public class MivpnVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem sys = new AndroidSystem();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Accumulates across drain calls; tests clear it to see only what follows a given point.
     */
    private final List<String> events = new ArrayList<>();
    private SharedPreferences prefs;
    private File ruleSet;

    /** A sing-box config with a tun inbound, a local rule-set and the log file, as the UI sends it. */
    private static String config(String outbound) {
        return "{\"log\":{\"level\":\"info\",\"output\":\"__LOG_FILE__\"},"
                + "\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],"
                + "\"mtu\":1400,\"auto_route\":true,\"strict_route\":true}],"
                + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"" + outbound + "\"}],"
                + "\"route\":{\"rule_set\":[{\"type\":\"local\",\"tag\":\"custom\",\"format\":\"binary\","
                + "\"path\":\"__RULE_SET_DIR__/custom.srs\"}]}}";
    }

    @Before
    public void setUp() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user has given VPN consent
        prefs = app.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS);
        File dir = new File(app.getFilesDir(), "rule-sets");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        ruleSet = new File(dir, "custom.srs");
        // reloadsThatKeepFailingEndDisconnectedAfterThreeAttempts deletes this file to make
        // reloads fail.
        Files.write(ruleSet.toPath(), new byte[]{1, 2, 3});
        // Wi-Fi is the starting default network; networkLossThenWifiRecoversSoftly removes it and
        // then brings it back.
        sys.network("wifi");
    }

    @After
    public void tearDown() {
        if (sys.service(MivpnVpnService.class) != null) {
            sys.deliver(new Intent(app, MivpnVpnService.class).setAction(MivpnVpnService.ACTION_STOP));
            // Waits for the service to be gone, so the next test does not begin with it still
            // running.
            sys.await(() -> sys.service(MivpnVpnService.class) == null, 5000);
        }
    }

    private MivpnVpnService start() {
        // Starts the way the UI does, through VpnStarter, then pumps so the start intent is
        // delivered. The test fails unless connected arrives within ten seconds.
        VpnStarter.start(app, config("direct"));
        sys.pump();
        assertTrue(awaitEvent("connected"));
        return sys.service(MivpnVpnService.class);
    }

    private void send(String action, String config) {
        Intent intent = new Intent(app, MivpnVpnService.class).setAction(action);
        if (config != null) intent.putExtra(MivpnVpnService.EXTRA_CONFIG_JSON, config);
        sys.deliver(intent);
    }

    /** Status broadcasts so far, as "status" or "status/error". */
    private List<String> drain() {
        for (Intent i : sys.newBroadcasts()) {
            if (!"com.app.jiyun.ipc.STATUS_EVENT".equals(i.getAction())) continue;
            String error = i.getStringExtra("error");
            events.add(i.getStringExtra("vpn_status") + (error == null ? "" : "/" + error));
        }
        return events;
    }

    private boolean awaitEvent(String event) {
        return sys.await(() -> drain().contains(event), 10000);
    }

    private boolean await(BooleanSupplier condition) {
        return sys.await(condition, 10000);
    }

    private String[] stats() {
        // Pipe-separated record. When it is unset, the empty string splits into a single empty
        // field, which every length-5 check rejects.
        return prefs.getString("mv_kernel_stats", "").split("\\|");
    }

    private static String read(File f) throws Exception {
        // A missing file reads as empty text, so checks for contains simply fail instead of
        // throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** EOF on the TUN's other end: every copy of the app's end (the app's and the kernel's) is closed. */
    private static boolean closedBehind(ParcelFileDescriptor peer) throws Exception {
        // Non-blocking, so a read with nothing pending returns without waiting; only a closed
        // other end yields -1.
        FdNative.setNonBlocking(FdNative.fdOf(peer.getFileDescriptor()), true);
        return new FileInputStream(peer.getFileDescriptor()).getChannel().read(ByteBuffer.allocate(2048)) == -1;
    }

    @Test
    public void startOpensTheTunFromTheConfig() throws Exception {
        File log = new File(app.getFilesDir(), "kernel.log");
        // Stale content is written first, to show that the log is truncated when the service
        // starts.
        Files.write(log.toPath(), "stale\n".getBytes(StandardCharsets.UTF_8));
        MivpnVpnService service = start();
        assertEquals(List.of("connecting", "connected"), events);
        assertEquals("connected", prefs.getString("mv_status", null));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("172.19.0.1/30"), tun.addresses);
        assertTrue(tun.routes.contains("0.0.0.0/0"));
        assertEquals(List.of("172.19.0.2"), tun.dnsServers);
        assertEquals(List.of(app.getPackageName()), tun.disallowedApps);
        // The service keeps the established TUN descriptor; stop and revoke set it to null.
        assertTrue(service.getTunFd() != null);
        // The placeholders reached libbox resolved: it found the rule-set and writes kernel.log, cleared first.
        String text = read(log);
        assertFalse(text.contains("stale"));
        assertTrue(text.contains("sing-box started"));
    }

    @Test
    public void reconfigureReloadsWithoutANewTun() throws Exception {
        MivpnVpnService service = start();
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        ParcelFileDescriptor fd = service.getTunFd();
        events.clear();
        // Reconfigure with a different outbound tag. Status passes through connecting with the
        // error switching, and the same builder and TUN descriptor remain.
        send(MivpnVpnService.ACTION_RECONFIGURE, config("proxy"));
        assertTrue(awaitEvent("connected"));
        assertEquals(List.of("connecting/switching", "connected"), events);
        assertSame(tun, ShadowVpnServiceBuilder.lastEstablished());
        assertSame(fd, service.getTunFd());
        assertTrue(read(new File(app.getFilesDir(), "kernel.log")).contains("sing-box reloaded"));
    }

    @Test
    public void stopTearsDownAndClosesTheTun() throws Exception {
        MivpnVpnService service = start();
        // The TUN's other end, kept so the test can see when every copy on the service's side is
        // closed.
        ParcelFileDescriptor peer = ShadowVpnServiceBuilder.peer();
        send(MivpnVpnService.ACTION_STOP, null);
        assertTrue(await(() -> sys.service(MivpnVpnService.class) == null));
        assertEquals("disconnected", prefs.getString("mv_status", null));
        assertNull(service.getTunFd());
        // The command server is released with the TUN.
        assertNull(service.getCommandServer());
        assertTrue(closedBehind(peer));
    }

    @Test
    public void revokeTearsDown() throws Exception {
        MivpnVpnService service = start();
        ParcelFileDescriptor peer = ShadowVpnServiceBuilder.peer();
        // Called directly, as the system does when VPN permission is withdrawn.
        service.onRevoke();
        assertTrue(await(() -> sys.service(MivpnVpnService.class) == null));
        assertEquals("disconnected", prefs.getString("mv_status", null));
        assertTrue(closedBehind(peer));
    }

    @Test
    public void networkLossThenWifiRecoversSoftly() {
        MivpnVpnService service = start();
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        events.clear();
        sys.network("none");
        // 300 ms are given for a recovery to begin; none should begin while there is no network.
        sys.advance(300);
        // Without a network the recovery waits, and the tunnel stays as it is.
        assertEquals(List.of(), drain());
        sys.network("wifi");
        assertTrue(awaitEvent("connected"));
        sys.advance(300);
        // One recovery, and Wi-Fi stays the default it follows.
        assertEquals(List.of("connecting/recovering", "connected"), drain());
        // After Wi-Fi returns, defaultNetwork follows the active network.
        assertEquals(cm.getActiveNetwork(), service.defaultNetwork);
        // The same builder is still the last one, so recovery reloaded the kernel without
        // establishing a new TUN.
        assertSame(tun, ShadowVpnServiceBuilder.lastEstablished());
    }

    @Test
    public void kernelStatsReachTheUiInItsFormat() throws Exception {
        start();
        // An IPv4 UDP packet an app sends into the tunnel, to 192.0.2.53:53.
        byte[] packet = new byte[28];
        // Byte 0 gives IPv4 with a 20-byte header. Byte 3 is the total length of 28 (20 IP plus 8
        // UDP), byte 9 is protocol 17 for UDP, and bytes 16 to 19 hold the destination 192.0.2.53.
        // Byte 23 is the low byte of UDP destination port 53. The checksums are left at 0.
        packet[0] = 0x45;
        packet[3] = 28;
        packet[9] = 17;
        packet[16] = (byte) 192;
        packet[18] = 2;
        packet[19] = 53;
        packet[23] = 53;
        // Not closed: that would close the TUN's other end.
        new FileOutputStream(ShadowVpnServiceBuilder.peer().getFileDescriptor()).write(packet);
        // Waits until the record has five fields and field 2 reads 28, the byte count of the
        // packet written above.
        assertTrue(await(() -> stats().length == 5 && stats()[2].equals("28")));
        String[] s = stats();
        // Field 0 is a wall-clock timestamp in milliseconds, expected within ten seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(s[0])) < 10000);
        assertEquals("1", s[1]);
        assertEquals("0", s[3]);
        // Field 4 is true while the kernel runs; deviceIdleSuspendsTheKernel shows it turning
        // false.
        assertEquals("true", s[4]);
    }

    @Test
    public void deviceIdleSuspendsTheKernel() {
        start();
        // Idle mode is set before the broadcast, so the mode already reads idle when the service
        // is told of the change.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        assertTrue(awaitEvent("suspended/device_idle"));
        assertTrue(await(() -> stats().length == 5 && stats()[4].equals("false")));
    }

    @Test
    public void dnsTransportAnswersOnTheUnderlyingNetwork() throws Exception {
        LocalDNSTransport dns = start().localDNSTransport();
        // raw() reports true, and both the name lookup and the raw message exchange are answered
        // below.
        assertTrue(dns.raw());
        ExchangeContext ctx = new ExchangeContext();
        // localhost is resolved through the active network, which ShadowDnsResolver records as
        // lastNetwork.
        dns.lookup(ctx, "4", "localhost");
        assertEquals("127.0.0.1", ctx.getAddresses());
        assertEquals(cm.getActiveNetwork(), ShadowDnsResolver.lastNetwork);
        ctx = new ExchangeContext();
        dns.lookup(ctx, "4", "example.com");
        assertEquals(3, ctx.getErrorCode());
        // localhost, type A, class IN
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0, 0, 1, 0, 1};
        ctx = new ExchangeContext();
        // The query is a 12-byte header with id 0x1234, flags 0x0100 (recursion desired) and one
        // question, followed by the name as a length-prefixed label ending in 0, then type A (1)
        // and class IN (1).
        dns.exchange(ctx, query);
        byte[] answer = ctx.getRawAnswer();
        // The answer keeps the query id 0x12 in byte 0. The low four bits of byte 3 are response
        // code 0, byte 7 is the low byte of the answer count 1, and the last four bytes are the A
        // record address 127.0.0.1.
        assertEquals(0x12, answer[0]);
        assertEquals(0, answer[3] & 15);
        assertEquals(1, answer[7]);
        int n = answer.length;
        assertEquals(127, answer[n - 4]);
        assertEquals(1, answer[n - 1]);
    }

    @Test
    public void interfacesListTheWifiNetwork() throws Exception {
        NetworkInterfaceIterator it = start().getInterfaces();
        assertTrue(it.hasNext());
        io.nekohasekai.libbox.NetworkInterface wifiIface = it.next();
        // Only one interface is listed, the one of the active Wi-Fi network.
        assertFalse(it.hasNext());
        String iface = cm.getLinkProperties(cm.getActiveNetwork()).getInterfaceName();
        assertEquals(iface, wifiIface.getName());
        assertEquals(0, wifiIface.getType());
        List<String> addresses = new ArrayList<>();
        while (wifiIface.getAddresses().hasNext()) addresses.add(wifiIface.getAddresses().next());
        List<String> expected = new ArrayList<>();
        for (java.net.InterfaceAddress a : java.net.NetworkInterface.getByName(iface).getInterfaceAddresses()) {
            // The expected list runs the JVM's view of the same interface through the service's
            // own formatter, so this checks which addresses are listed rather than how they are
            // formatted.
            expected.add(MivpnVpnService.formatInterfaceAddress(a));
        }
        assertEquals(expected, addresses);
    }

    @Test
    public void invalidConfigEndsDisconnectedWithTheError() {
        // Truncated JSON: connecting is announced first, then decoding fails, the service stops,
        // and no TUN is ever built.
        VpnStarter.start(app, "{\"inbounds\": [");
        sys.pump();
        assertTrue(awaitEvent("connecting"));
        assertTrue(await(() -> sys.service(MivpnVpnService.class) == null));
        assertEquals("disconnected", prefs.getString("mv_status", null));
        assertTrue(prefs.getString("mv_last_error", "").startsWith("decode config"));
        assertNull(ShadowVpnServiceBuilder.lastEstablished());
    }

    @Test
    public void stickyRestartWithoutIntentStopsTheService() {
        // after process death the system recreates the service and delivers a null intent
        MivpnVpnService service = Robolectric.buildService(MivpnVpnService.class).create().get();
        // A null intent with START_FLAG_RETRY makes the service stop itself, leave the foreground
        // and return START_NOT_STICKY, so the system does not recreate it again.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(ShadowVpnServiceBuilder.lastEstablished());
    }

    @Test
    public void reloadsThatKeepFailingEndDisconnectedAfterThreeAttempts() throws Exception {
        MivpnVpnService service = start();
        events.clear();
        // Reloads now fail (the rule-set is gone), and the TUN goes away under the kernel.
        assertTrue(ruleSet.delete());
        ShadowVpnServiceBuilder.peer().close();
        assertTrue(awaitEvent("disconnected/recover_failed"));
        // Gives up after three recovery attempts and reports recover_failed.
        assertEquals(3, service.recoverAttempts);
        // The lost TUN is reported as such unless the withdrawn VPN network starts the recovery first.
        List<String> seen = new ArrayList<>(events);
        // remove drops only the first tun closed event. The first two remaining events must be the
        // start of recovery and the reload failure carrying libbox's error text for the missing
        // rule-set.
        seen.remove("suspended/tun closed");
        assertEquals(List.of("connecting/recovering", "suspended/initialize rule-set[custom]: open "
                + ruleSet + ": no such file or directory"), seen.subList(0, 2));
        assertTrue(await(() -> sys.service(MivpnVpnService.class) == null));
        assertEquals("disconnected", prefs.getString("mv_status", null));
    }
}
