package app.bridge;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves host names on the chosen underlying network, so a protected probe socket does not look
 * its server up through the VPN. With no network it falls back to the system resolver.
 */
public final class UnderlyingNetworkDns implements Dns {
    public final Network network;

    public UnderlyingNetworkDns(Network network) {
        this.network = network;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (network == null) {
            return Dns.SYSTEM.lookup(hostname);
        }
        return Arrays.asList(network.getAllByName(hostname));
    }
}
