/*
 * Follows the system default network for MivpnVpnService and forwards its interface to the libbox
 * InterfaceUpdateListener. onAvailable stores the network in the service's shared defaultNetwork
 * field and reports it through MivpnVpnService.reportDefaultInterface. Capability and link changes
 * are re-reported only for the network held in that field, so they are ignored until onAvailable
 * has run. onLost clears the field and sends an empty interface instead.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import app.common.LogHelper;

import com.app.jiyun.MivpnVpnService;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final InterfaceUpdateListener listener;
    public final MivpnVpnService service;

    public DefaultNetworkCallback(MivpnVpnService mivpnVpnService, ConnectivityManager connectivityManager, InterfaceUpdateListener interfaceUpdateListener) {
        this.service = mivpnVpnService;
        this.connectivityManager = connectivityManager;
        this.listener = interfaceUpdateListener;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.service.defaultNetwork = network;
        MivpnVpnService.reportDefaultInterface(this.connectivityManager, network, this.listener);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        // equals(null) is false, so nothing is reported while no default network is stored, and
        // changes on other networks are dropped.
        if (network.equals(this.service.defaultNetwork)) {
            MivpnVpnService.reportDefaultInterface(this.connectivityManager, network, this.listener);
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "link");
        if (network.equals(this.service.defaultNetwork)) {
            MivpnVpnService.reportDefaultInterface(this.connectivityManager, network, this.listener);
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (network.equals(this.service.defaultNetwork)) {
            // Cleared before the listener call, so later callbacks for the lost network find no
            // match even if the update below throws.
            this.service.defaultNetwork = null;
            try {
                // An empty name with index -1 stands for no default interface; both flags are
                // passed as false.
                this.listener.updateDefaultInterface("", -1, false, false);
                Log.i("MivpnVpnService", "updateDefaultInterface: (lost)");
            } catch (Exception e) {
                // A failed update is only logged; defaultNetwork stays null either way.
                LogHelper.logFailure("updateDefaultInterface(lost) error: ", e.getMessage(), "MivpnVpnService");
            }
        }
    }
}
