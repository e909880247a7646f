package app.bridge;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import kotlin.jvm.internal.Intrinsics;

/**
 * Every socket it makes is a VpnProtectedSocket sharing this network, which may be null, and this
 * strictProtect flag.
 */
public final class VpnSocketFactory extends SocketFactory {
    public final Network network;
    public final boolean strictProtect;

    public VpnSocketFactory(boolean strictProtect, Network network) {
        this.strictProtect = strictProtect;
        this.network = network;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket() {
        // Returned unconnected; binding and protection happen when the caller connects.
        return new VpnProtectedSocket(this);
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(String host, int i) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        VpnProtectedSocket vpnProtectedSocket = new VpnProtectedSocket(this);
        // Same 10000 ms timeout as the one-argument connect. InetSocketAddress resolves host right
        // away, before the socket is bound to the network.
        try {
            vpnProtectedSocket.connect(new InetSocketAddress(host, i), 10000);
        } catch (IOException e) {
            vpnProtectedSocket.close();
            throw e;
        }
        return vpnProtectedSocket;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(InetAddress inetAddress, int i, InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(inetAddress, "address");
        Intrinsics.checkNotNullParameter(localAddress, "localAddress");
        VpnProtectedSocket vpnProtectedSocket = new VpnProtectedSocket(this);
        // The local bind comes first. Network binding and protect run later, inside connect.
        try {
            vpnProtectedSocket.bind(new InetSocketAddress(localAddress, localPort));
            vpnProtectedSocket.connect(new InetSocketAddress(inetAddress, i), 10000);
        } catch (IOException e) {
            vpnProtectedSocket.close();
            throw e;
        }
        return vpnProtectedSocket;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(String host, int i, InetAddress inetAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(inetAddress, "localHost");
        VpnProtectedSocket vpnProtectedSocket = new VpnProtectedSocket(this);
        try {
            vpnProtectedSocket.bind(new InetSocketAddress(inetAddress, localPort));
            // Here too host is resolved before the network binding in connect.
            vpnProtectedSocket.connect(new InetSocketAddress(host, i), 10000);
        } catch (IOException e) {
            vpnProtectedSocket.close();
            throw e;
        }
        return vpnProtectedSocket;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(InetAddress host, int i) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        VpnProtectedSocket vpnProtectedSocket = new VpnProtectedSocket(this);
        try {
            vpnProtectedSocket.connect(new InetSocketAddress(host, i), 10000);
        } catch (IOException e) {
            vpnProtectedSocket.close();
            throw e;
        }
        return vpnProtectedSocket;
    }
}
