/*
 * Supplies three service actions, picked by branch. Branch 0 builds a LocalDnsTransportImpl that
 * looks up networks through a branch-1 supplier on the same service. Branch 1 returns a network
 * outside any VPN: the service's defaultNetwork when its capabilities include NOT_VPN, else the
 * first network from getAllNetworks with both NOT_VPN and INTERNET, else null. Any other branch
 * posts ServiceActionRunnable branch 1 to the worker handler while the service is in TUNNEL and
 * not stopping, and returns Unit.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import com.app.jiyun.MivpnVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class UnderlyingNetworkSupplier implements Function0 {
    public final int branch;
    public final MivpnVpnService service;

    public UnderlyingNetworkSupplier(MivpnVpnService service, int branch) {
        this.branch = branch;
        this.service = service;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Network network = null;
        MivpnVpnService service = this.service;
        switch (this.branch) {
            case 0: {
                return new LocalDnsTransportImpl(new UnderlyingNetworkSupplier(service, 1));
            }
            case 1: {
                Object systemService = service.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing or unexpected system service yields null, which is returned as no
                // network.
                ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
                if (connectivityManager != null) {
                    Network defaultNetwork = service.defaultNetwork;
                    if (defaultNetwork != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(defaultNetwork);
                        // Unlike the scan below, the stored default is not required to have
                        // INTERNET.
                        if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                            network = defaultNetwork;
                        }
                    }
                    if (network == null) {
                        Network[] allNetworks = connectivityManager.getAllNetworks();
                        Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
                        // The first match in the order getAllNetworks reports wins.
                        for (Network candidate : allNetworks) {
                            NetworkCapabilities candidateCapabilities = connectivityManager.getNetworkCapabilities(candidate);
                            if (candidateCapabilities != null && candidateCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && candidateCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                return candidate;
                            }
                        }
                    }
                }
                return network;
            }
            default:
                // Outside TUNNEL or while stopping, nothing is posted.
                if (!service.stopping && service.state == VpnMode.TUNNEL) {
                    Handler handler = service.workerHandler;
                    if (handler != null) {
                        handler.post(new ServiceActionRunnable(service, 1));
                    } else {
                        // Reached only when workerHandler was never set; this throws
                        // UninitializedPropertyAccessException.
                        Intrinsics.throwUninitializedPropertyAccessException("workerHandler");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
