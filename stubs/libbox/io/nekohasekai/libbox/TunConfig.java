// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the tun inbound of a config, read as
// sing-box reads it (address / inet4_address / inet6_address, mtu, auto_route, strict_route, route_address,
// route_exclude_address, include_package / exclude_package, platform.http_proxy), handed to openTun.
package io.nekohasekai.libbox;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class TunConfig implements TunOptions {
    private static final int DEFAULT_MTU = 9000;

    final String tag;
    final int mtu;
    final boolean autoRoute;
    final boolean strictRoute;
    final boolean autoRedirect;
    final List<RoutePrefix> inet4Address = new ArrayList<>();
    final List<RoutePrefix> inet6Address = new ArrayList<>();
    final List<RoutePrefix> inet4Route = new ArrayList<>();
    final List<RoutePrefix> inet6Route = new ArrayList<>();
    final List<RoutePrefix> inet4Exclude = new ArrayList<>();
    final List<RoutePrefix> inet6Exclude = new ArrayList<>();
    final List<String> includePackage;
    final List<String> excludePackage;
    final boolean httpProxyEnabled;
    final String httpProxyServer;
    final int httpProxyServerPort;
    final List<String> httpProxyBypass;
    final List<String> httpProxyMatch;

    TunConfig(JSONObject inbound, OverrideOptions override) throws Exception {
        tag = inbound.optString("tag", "tun-in");
        // org.json's optInt quietly falls back to 9000 when mtu is not a number, and it accepts a
        // numeric string. sing-box's decoder rejects both.
        mtu = inbound.optInt("mtu", DEFAULT_MTU);
        // An explicit "mtu": 0 fails here. sing-box treats 0 as unset and uses 9000.
        if (mtu <= 0 || mtu > 65535) throw new Exception("inbound/tun[" + tag + "]: invalid mtu " + mtu);
        autoRoute = inbound.optBoolean("auto_route", false);
        strictRoute = inbound.optBoolean("strict_route", false);
        autoRedirect = inbound.optBoolean("auto_redirect", false) && (override == null || override.autoRedirect);
        split(strings(inbound, "address"), inet4Address, inet6Address);
        split(strings(inbound, "inet4_address"), inet4Address, inet6Address);
        split(strings(inbound, "inet6_address"), inet4Address, inet6Address);
        if (inet4Address.isEmpty() && inet6Address.isEmpty()) {
            throw new Exception("inbound/tun[" + tag + "]: missing interface address");
        }
        split(strings(inbound, "route_address"), inet4Route, inet6Route);
        split(strings(inbound, "inet4_route_address"), inet4Route, inet6Route);
        split(strings(inbound, "inet6_route_address"), inet4Route, inet6Route);
        split(strings(inbound, "route_exclude_address"), inet4Exclude, inet6Exclude);
        split(strings(inbound, "inet4_route_exclude_address"), inet4Exclude, inet6Exclude);
        split(strings(inbound, "inet6_route_exclude_address"), inet4Exclude, inet6Exclude);
        includePackage = strings(inbound, "include_package");
        excludePackage = strings(inbound, "exclude_package");
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
        httpProxyEnabled = proxy != null && proxy.optBoolean("enabled", false);
        httpProxyServer = proxy == null ? "" : proxy.optString("server", "");
        httpProxyServerPort = proxy == null ? 0 : proxy.optInt("server_port", 0);
        httpProxyBypass = proxy == null ? new ArrayList<>() : strings(proxy, "bypass_domain");
        httpProxyMatch = proxy == null ? new ArrayList<>() : strings(proxy, "match_domain");
        if (httpProxyEnabled && (httpProxyServer.isEmpty() || httpProxyServerPort <= 0)) {
            throw new Exception("inbound/tun[" + tag + "]: http_proxy: missing server");
        }
    }

    // sing-box takes a single string or a list for these fields.
    static List<String> strings(JSONObject object, String key) throws Exception {
        List<String> out = new ArrayList<>();
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return out;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        } else if (value instanceof String) {
            out.add((String) value);
        } else {
            throw new Exception(key + ": expected a string or a list of strings");
        }
        return out;
    }

    private static void split(List<String> values, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
        for (String value : values) {
            RoutePrefix prefix = RoutePrefix.parse(value);
            (prefix.isIPv4() ? v4 : v6).add(prefix);
        }
    }

    // With auto_route and no routes given, everything of that family goes to the TUN.
    private List<RoutePrefix> range(List<RoutePrefix> routes, List<RoutePrefix> addresses, String all) {
        if (!routes.isEmpty() || !autoRoute || addresses.isEmpty()) return routes;
        List<RoutePrefix> out = new ArrayList<>();
        try {
            out.add(RoutePrefix.parse(all));
        } catch (Exception ignored) {
            // a constant: cannot fail
        }
        return out;
    }

    @Override public int getMTU() { return mtu; }
    @Override public boolean getAutoRoute() { return autoRoute; }
    @Override public boolean getStrictRoute() { return strictRoute; }
    @Override public boolean isHTTPProxyEnabled() { return httpProxyEnabled; }
    @Override public String getHTTPProxyServer() { return httpProxyServer; }
    @Override public int getHTTPProxyServerPort() { return httpProxyServerPort; }
    @Override public StringIterator getHTTPProxyBypassDomain() { return Lists.strings(httpProxyBypass); }
    @Override public StringIterator getHTTPProxyMatchDomain() { return Lists.strings(httpProxyMatch); }
    @Override public RoutePrefixIterator getInet4Address() { return Lists.prefixes(inet4Address); }
    @Override public RoutePrefixIterator getInet4RouteAddress() { return Lists.prefixes(inet4Route); }
    @Override public RoutePrefixIterator getInet4RouteExcludeAddress() { return Lists.prefixes(inet4Exclude); }
    @Override public RoutePrefixIterator getInet4RouteRange() { return Lists.prefixes(range(inet4Route, inet4Address, "0.0.0.0/0")); }
    @Override public RoutePrefixIterator getInet6Address() { return Lists.prefixes(inet6Address); }
    @Override public RoutePrefixIterator getInet6RouteAddress() { return Lists.prefixes(inet6Route); }
    @Override public RoutePrefixIterator getInet6RouteExcludeAddress() { return Lists.prefixes(inet6Exclude); }
    @Override public RoutePrefixIterator getInet6RouteRange() { return Lists.prefixes(range(inet6Route, inet6Address, "::/0")); }
    @Override public StringIterator getIncludePackage() { return Lists.strings(includePackage); }
    @Override public StringIterator getExcludePackage() { return Lists.strings(excludePackage); }

    // As sing-box: DNS to the TUN goes to the address after the first IPv4 one (172.19.0.1/30 -> 172.19.0.2).
    @Override
    public StringIterator getDNSServerAddress() throws Exception {
        List<String> out = new ArrayList<>();
        out.add(dnsServer().getHostAddress());
        return Lists.strings(out);
    }

    InetAddress dnsServer() throws Exception {
        if (inet4Address.isEmpty() || inet4Address.get(0).prefix() == 32) {
            throw new Exception("need one more IPv4 address for DNS hijacking");
        }
        byte[] b = inet4Address.get(0).inetAddress().getAddress();
        for (int i = b.length - 1; i >= 0 && ++b[i] == 0; i--) {
            // carry into the next byte
        }
        return Inet4Address.getByAddress(b);
    }
}
