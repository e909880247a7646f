package app.bridge;

import android.util.Log;

import com.app.jiyun.MivpnVpnService;

public final class ServiceActionRunnable implements Runnable {
    public final int action;
    public final MivpnVpnService service;

    public ServiceActionRunnable(MivpnVpnService mivpnVpnService, int i) {
        this.action = i;
        this.service = mivpnVpnService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MivpnVpnService mivpnVpnService = this.service;
        int i = this.action;
        switch (i) {
            case 0:
                String str = MivpnVpnService.status;
                mivpnVpnService.performFullTeardown();
                mivpnVpnService.stopForegroundService();
                mivpnVpnService.stopSelf();
                return;
            case 1:
                if (!mivpnVpnService.stopping && mivpnVpnService.state == VpnMode.TUNNEL) {
                    int i2 = mivpnVpnService.recoverAttempts;
                    if (1 <= i2 && i2 < 4) {
                        Log.i("", "onNetworkRecovered: retry SOFT_RECOVER attempt=" + mivpnVpnService.recoverAttempts);
                        mivpnVpnService.broadcastStatus("connecting", "network_recovered");
                        mivpnVpnService.softRecover("network_recovered");
                        return;
                    }
                    return;
                }
                return;
            case 2:
                String str2 = MivpnVpnService.status;
                mivpnVpnService.softRecover("retry_after_fail");
                return;
            case 3:
                String str3 = MivpnVpnService.status;
                mivpnVpnService.performFullTeardown();
                mivpnVpnService.stopForegroundService();
                mivpnVpnService.stopSelf();
                return;
            default:
                String str4 = MivpnVpnService.status;
                mivpnVpnService.performFullTeardown();
                mivpnVpnService.stopForegroundService();
                mivpnVpnService.stopSelf();
                return;
        }
    }
}
