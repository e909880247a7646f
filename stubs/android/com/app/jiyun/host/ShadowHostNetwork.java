package com.app.jiyun.host;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for Network.getAllByName, which resolves through netd on the network under Android and
 * needs libcore's InetAddress.getAllByNameOnNet under Robolectric. Numeric addresses are parsed, names
 * are answered as ShadowDnsResolver answers them (loopback names only); any other name is unknown.
 * Robolectric's ShadowNetwork (netId, bindSocket) is kept.
 */
@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        try {
            return new InetAddress[]{ShadowVpnServiceBuilder.numeric(host)};
        } catch (IllegalArgumentException notNumeric) {
            List<InetAddress> found = ShadowDnsResolver.resolve(host, ShadowDnsResolver.TYPE_ANY);
            if (found == null || found.isEmpty()) throw new UnknownHostException(host);
            return found.toArray(new InetAddress[0]);
        }
    }
}
