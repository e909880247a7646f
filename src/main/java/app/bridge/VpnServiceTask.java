/*
 * Runs one MivpnVpnService action on the thread it is posted to, picked by branch; the reason
 * field carries a recovery reason for branch 0 and a config string otherwise. Branch 0 calls
 * softRecover, defaulting a null reason to bridge_disconnected. Branch 1 reconfigures by calling
 * startVpn unless the service is stopping; the default branch starts without that check. If
 * startVpn throws, both broadcast disconnected, tear everything down, leave the foreground and
 * stop the service.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

import com.app.jiyun.MivpnVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class VpnServiceTask implements Runnable {
    public final int branch;
    public final MivpnVpnService service;
    public final String reason;

    public VpnServiceTask(MivpnVpnService mivpnVpnService, String reason, int branch) {
        this.branch = branch;
        this.service = mivpnVpnService;
        this.reason = reason;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.branch) {
            case 0: {
                MivpnVpnService service = this.service;
                String reason = this.reason;
                service.softRecover(reason != null ? reason : "bridge_disconnected");
                return;
            }
            case 1: {
                MivpnVpnService service = this.service;
                String config = this.reason;
                if (service.stopping) {
                    Log.i("MivpnVpnService", "ACTION_RECONFIGURE: service stopping, skip");
                    return;
                }
                try {
                    service.startVpn(config);
                    return;
                } catch (Exception e) {
                    Log.e("MivpnVpnService", "ACTION_RECONFIGURE failed", e);
                    // The reason gets a switch_failed: prefix, for example switch_failed:timeout
                    // for a message of timeout.
                    service.broadcastStatus("disconnected", "switch_failed:" + e.getMessage());
                    // Teardown comes before the foreground stop and stopSelf, in the same order as
                    // the start failure path.
                    service.performFullTeardown();
                    service.stopForegroundService();
                    service.stopSelf();
                    return;
                }
            }
            default: {
                MivpnVpnService service = this.service;
                String config = this.reason;
                try {
                    service.startVpn(config);
                    return;
                } catch (Exception e) {
                    Log.e("MivpnVpnService", "Start failed", e);
                    String message = e.getMessage();
                    service.broadcastStatus("disconnected", message);
                    Context applicationContext = service.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // MODE_MULTI_PROCESS so the UI process sees the error.
                    applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).edit().putString("mv_last_error", message).commit();
                    service.performFullTeardown();
                    service.stopForegroundService();
                    service.stopSelf();
                    return;
                }
            }
        }
    }
}
