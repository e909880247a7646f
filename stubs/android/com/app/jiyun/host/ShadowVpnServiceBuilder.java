package com.app.jiyun.host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for Android's VpnService.Builder and the system side of establish(), which Robolectric
 * lacks (its addAddress/addRoute need libcore, establish needs the system VPN service). It records
 * what the app configures, and establish() hands out a real fd: one end of an AF_UNIX SOCK_SEQPACKET
 * pair (one read = one packet, like a tun); the other end is {@link #peer()}. As on Android, the
 * established VPN then shows in ConnectivityManager as a network with TRANSPORT_VPN (no NOT_VPN) whose
 * LinkProperties carry the interface, addresses, routes, DNS servers and MTU; the next establish
 * replaces it, and it goes away once the app's end of the fd is closed. Like Android, establish()
 * answers null while the app holds no VPN consent (VpnService.prepare non-null;
 * ShadowVpnService.setPrepareResult(null) grants it).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final String INTERFACE_NAME = "tun0";
    private static final String TAG = "VpnService.Builder";
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    @RealObject private VpnService.Builder real;

    // per test: Robolectric runs no @Resetter of shadows named in robolectric.properties, so the state
    // below belongs to one Application and is dropped when a new one appears
    private static Object owner;
    private static ShadowVpnServiceBuilder lastEstablished;
    private static ParcelFileDescriptor peer;
    private static Network vpnNetwork;
    private static int nextNetId = 100;

    private static synchronized void sync() {
        Object app = RuntimeEnvironment.getApplication();
        if (app == owner) return;
        owner = app;
        closeQuietly(peer);
        peer = null;
        lastEstablished = null;
        vpnNetwork = null;
    }

    /** the builder whose establish() ran last */
    public static synchronized ShadowVpnServiceBuilder lastEstablished() {
        sync();
        return lastEstablished;
    }

    /** the other end of the last established tun: tests write packets here and read what the app sends */
    public static synchronized ParcelFileDescriptor peer() {
        sync();
        return peer;
    }

    /** the VPN network the last establish registered with ConnectivityManager */
    public static synchronized Network vpnNetwork() {
        sync();
        return vpnNetwork;
    }

    public String session;
    public int mtu;
    public boolean blocking;
    /** "address/prefix" as given */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    private final List<LinkAddress> linkAddresses = new ArrayList<>();
    private final List<IpPrefix> routePrefixes = new ArrayList<>();
    private final List<InetAddress> dnsAddresses = new ArrayList<>();

    /** Android parses numeric addresses only; never a name lookup here. */
    static InetAddress numeric(String address) {
        if (address == null || !(address.contains(":") || IPV4.matcher(address).matches())) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) throw new IllegalArgumentException("Bad address");
        int max = address instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) throw new IllegalArgumentException("Bad prefixLength");
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        if (address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        linkAddresses.add(new LinkAddress(address, prefixLength));
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        // a route names a network: the bits past the prefix must be zero
        byte[] bytes = address.getAddress();
        int offset = prefixLength / 8;
        if (offset < bytes.length) {
            for (bytes[offset] <<= prefixLength % 8; offset < bytes.length; ++offset) {
                if (bytes[offset] != 0) throw new IllegalArgumentException("Bad address");
            }
        }
        routePrefixes.add(new IpPrefix(address, prefixLength));
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        return addRoute(prefix.getAddress(), prefix.getPrefixLength());
    }

    /** Android refuses loopback DNS servers; runs here point DNS at a local resolver, so they pass. */
    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        if (address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        dnsAddresses.add(address);
        dnsServers.add(address.getHostAddress());
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return addDnsServer(numeric(address));
    }

    /** The real verifyApp asks a system PackageManager Robolectric does not have: ask the app's. */
    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowedApps.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        verifyApp(packageName);
        allowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowedApps.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        verifyApp(packageName);
        disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Intent consent = ReflectionHelpers.getStaticField(ShadowVpnService.class, "prepareIntent");
        if (consent != null) {
            Log.w(TAG, "establish: no VPN consent (VpnService.prepare is non-null) -> null");
            return null;
        }
        int[] sv = FdNative.socketpair(FdNative.SOCK_SEQPACKET);
        // Android's tun fd is non-blocking unless setBlocking(true)
        FdNative.setNonBlocking(sv[0], !blocking);
        synchronized (ShadowVpnServiceBuilder.class) {
            sync();
            closeQuietly(peer);
            peer = ParcelFileDescriptor.adoptFd(sv[1]);
            lastEstablished = this;
            publishNetwork();
            watchTun(peer, vpnNetwork);
        }
        Log.i(TAG, "establish: " + INTERFACE_NAME + " fd=" + sv[0] + " mtu=" + mtu + " addresses=" + addresses
                + " routes=" + routes + " dns=" + dnsServers + " disallowed=" + disallowedApps);
        return ParcelFileDescriptor.adoptFd(sv[0]);
    }

    /** The VPN network as Android's ConnectivityService shows it; it replaces the one before. */
    private void publishNetwork() {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        if (vpnNetwork != null) scm.removeNetwork(vpnNetwork);
        Network net = ShadowNetwork.newInstance(nextNetId++);
        scm.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(INTERFACE_NAME);
        for (LinkAddress a : linkAddresses) lp.addLinkAddress(a);
        for (IpPrefix p : routePrefixes) lp.addRoute(new RouteInfo(p, null, INTERFACE_NAME));
        for (InetAddress d : dnsAddresses) lp.addDnsServer(d);
        if (mtu > 0) lp.setMtu(mtu);
        scm.setLinkProperties(net, lp);
        scm.setNetworkCapabilities(net, caps);
        vpnNetwork = net;
    }

    /**
     * As on Android, the VPN network goes away once the app's end of the TUN is closed (every copy of
     * it): a thread waits for the hang-up on the other end, then the network is withdrawn on the main
     * thread, unless a newer establish has replaced it by then. It holds no copy of the other end, so
     * closing that (as a test does, or the next establish) still ends the TUN for the app.
     */
    private static void watchTun(ParcelFileDescriptor peerEnd, Network net) {
        Thread t = new Thread(() -> {
            while (isCurrent(net)) {
                int fd = FdNative.fdOf(peerEnd.getFileDescriptor());
                if (fd < 0) return;
                if (!FdNative.awaitHangup(fd, 200)) continue;
                new Handler(Looper.getMainLooper()).post(() -> {
                    synchronized (ShadowVpnServiceBuilder.class) {
                        if (vpnNetwork != net) return;
                        ConnectivityManager cm = (ConnectivityManager)
                                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                        shadowOf(cm).removeNetwork(net);
                        vpnNetwork = null;
                    }
                    Log.i(TAG, INTERFACE_NAME + " closed: VPN network withdrawn");
                });
                return;
            }
        }, "vpn-tun-watch");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized boolean isCurrent(Network net) {
        return vpnNetwork == net;
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null) return;
        try {
            pfd.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
