/*
 * Creates VpnProtectedSocket instances that share this factory's network and strictProtect
 * setting, so every connection goes through their bind-and-protect step. The no-argument overload
 * returns an unconnected socket for the caller to connect. Every other overload connects with a
 * 10-second timeout, binding to the given local address first where one is passed. If binding or
 * connecting throws IOException, the socket is closed before the exception is rethrown.
 */
package app.bridge;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import kotlin.jvm.internal.Intrinsics;

public final class VpnSocketFactory extends SocketFactory {
    public final Network network;
    /**
     * When true, a failed bind to the network or a refused protect makes connect throw instead of
     * going on.
     */
    public final boolean strictProtect;

    public VpnSocketFactory(boolean strictProtect, Network network) {
        this.strictProtect = strictProtect;
        this.network = network;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket() {
        return new VpnProtectedSocket(this);
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(String host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        VpnProtectedSocket socket = new VpnProtectedSocket(this);
        try {
            // A host name is resolved when the address is built; an unresolved one makes connect
            // throw UnknownHostException, which is an IOException, so the socket is closed.
            socket.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(localAddress, "localAddress");
        VpnProtectedSocket socket = new VpnProtectedSocket(this);
        try {
            // The local bind comes before connect, and so before the network bind and protect
            // inside it.
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(address, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(localHost, "localHost");
        VpnProtectedSocket socket = new VpnProtectedSocket(this);
        try {
            socket.bind(new InetSocketAddress(localHost, localPort));
            socket.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override // javax.net.SocketFactory
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        VpnProtectedSocket socket = new VpnProtectedSocket(this);
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
