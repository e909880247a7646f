// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): one address prefix, e.g. 172.19.0.1/30.
package io.nekohasekai.libbox;

import java.net.Inet4Address;
import java.net.InetAddress;

public final class RoutePrefix {
    private final InetAddress address;
    private final int prefix;

    RoutePrefix(InetAddress address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    // Parses "address/prefix"; a bare address is a host prefix (/32 or /128).
    static RoutePrefix parse(String text) throws Exception {
        int slash = text.indexOf('/');
        String host = slash < 0 ? text : text.substring(0, slash);
        // Only numeric addresses are accepted, so parsing never turns into a name lookup.
        if (!host.matches("[0-9a-fA-F:.]+") || (host.indexOf(':') < 0 && !host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))) {
            throw new Exception("invalid prefix: " + text);
        }
        InetAddress address = InetAddress.getByName(host);
        int max = address instanceof Inet4Address ? 32 : 128;
        int prefix = slash < 0 ? max : Integer.parseInt(text.substring(slash + 1));
        if (prefix < 0 || prefix > max) throw new Exception("invalid prefix length: " + text);
        return new RoutePrefix(address, prefix);
    }

    boolean isIPv4() {
        return address instanceof Inet4Address;
    }

    InetAddress inetAddress() {
        return address;
    }

    public String address() {
        return address.getHostAddress();
    }

    public int prefix() {
        return prefix;
    }

    // The prefix as a netmask: dotted for IPv4, the address form for IPv6.
    public String mask() {
        byte[] bytes = new byte[address.getAddress().length];
        for (int i = 0; i < prefix; i++) bytes[i / 8] |= (byte) (0x80 >> (i % 8));
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public String string() {
        return address() + "/" + prefix;
    }

    @Override
    public String toString() {
        return string();
    }
}
