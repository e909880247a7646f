/*
 * Runs one action against a MivpnVpnService, picked by the integer code given to the constructor.
 * Codes 0, 3 and any unknown code tear the service down and stop it, code 1 retries a soft
 * recovery after the network comes back, and code 2 retries a soft recovery after a failure.
 */
package app.bridge;

import android.util.Log;

import com.app.jiyun.MivpnVpnService;

public final class ServiceActionRunnable implements Runnable {
    public final int action;
    public final MivpnVpnService service;

    public ServiceActionRunnable(MivpnVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MivpnVpnService service = this.service;
        switch (this.action) {
            case 0:
                // Teardown runs first, then the foreground notification is dropped, and only then
                // does the service stop itself.
                service.performFullTeardown();
                service.stopForegroundService();
                service.stopSelf();
                return;
            case 1:
                // Acts only while the service is not stopping and is in TUNNEL mode; in any other
                // state the runnable does nothing.
                if (!service.stopping && service.state == VpnMode.TUNNEL) {
                    int attempts = service.recoverAttempts;
                    // Retries only for attempt counts 1 to 3: recoverAttempts=2 recovers, while 0
                    // or 4 returns without doing anything.
                    if (1 <= attempts && attempts < 4) {
                        Log.i("", "onNetworkRecovered: retry SOFT_RECOVER attempt=" + attempts);
                        // The "connecting" status is broadcast before the recovery starts.
                        service.broadcastStatus("connecting", "network_recovered");
                        service.softRecover("network_recovered");
                        return;
                    }
                    return;
                }
                return;
            case 2:
                service.softRecover("retry_after_fail");
                return;
            case 3:
                service.performFullTeardown();
                service.stopForegroundService();
                service.stopSelf();
                return;
            // Unknown codes get the same full shutdown as codes 0 and 3.
            default:
                service.performFullTeardown();
                service.stopForegroundService();
                service.stopSelf();
                return;
        }
    }
}
