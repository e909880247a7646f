/*
 * A Socket that, on connect, first binds itself to the factory's network when one is given. In
 * strict mode it also asks an in-process VpnService to protect it, with the Hysteria service
 * taking precedence over the Mivpn one. Without strict mode a bind failure is only logged and
 * protect is skipped; in strict mode a bind or protect failure throws IOException before any
 * connection is tried.
 */
package app.bridge;

import android.net.Network;
import android.net.VpnService;
import android.util.Log;

import app.common.LogHelper;

import com.app.jiyun.HysteriaVpnService;
import com.app.jiyun.MivpnVpnService;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

public final class VpnProtectedSocket extends Socket {
    public final VpnSocketFactory factory;

    public VpnProtectedSocket(VpnSocketFactory factory) {
        this.factory = factory;
    }

    @Override // java.net.Socket
    public final void connect(SocketAddress socketAddress) throws IOException {
        // The one-argument connect uses a 10-second timeout, as the factory does.
        connect(socketAddress, 10000);
    }

    @Override // java.net.Socket
    public final void connect(SocketAddress socketAddress, int timeout) throws IOException {
        Network network = this.factory.network;
        // A null network leaves routing to the system.
        if (network != null) {
            try {
                network.bindSocket(this);
                Log.i("ProbeVpnProtect", "bindSocket ok");
            } catch (Exception e) {
                LogHelper.logFailure("bindSocket failed: ", e.getMessage(), "ProbeVpnProtect");
                if (this.factory.strictProtect) {
                    throw new IOException("bind_underlying_failed");
                }
            }
        }
        if (this.factory.strictProtect) {
            // Keep the socket out of whichever in-process tunnel is running.
            boolean protectedOk = true;
            VpnService vpnService = HysteriaVpnService.instance;
            if (vpnService != null) {
                protectedOk = vpnService.protect(this);
                Log.i("ProbeVpnProtect", "protect hysteria=" + protectedOk);
            } else {
                VpnService mivpnService = MivpnVpnService.instance;
                if (mivpnService != null) {
                    protectedOk = mivpnService.protect(this);
                    Log.i("ProbeVpnProtect", "protect mivpn=" + protectedOk);
                } else {
                    // With no in-process service running, protectedOk stays true and connect goes
                    // ahead.
                    Log.i("ProbeVpnProtect", "protect skipped: no in-process VpnService");
                }
            }
            if (!protectedOk) {
                throw new IOException("vpn_protect_failed");
            }
        }
        // Binding and protecting happen on the unconnected socket, before this call.
        super.connect(socketAddress, timeout);
    }
}
