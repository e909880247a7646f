/*
 * Carries three MivpnVpnService callbacks, picked by branch. Branch 0 writes a KernelSnapshot's
 * connection and traffic figures through KernelStatsWriter, logging any failure. Branch 1
 * broadcasts a suspended status with the given cause. The default branch handles a libbox
 * disconnect: it broadcasts suspended, counts the attempt in recoverAttempts and schedules
 * VpnServiceTask branch 0, which runs softRecover. Branch 1 and the default branch act only in
 * TUNNEL mode and while not stopping.
 */
package app.bridge;

import android.os.Handler;
import android.util.Log;

import app.common.LogHelper;
import app.kernel.KernelSnapshot;
import app.util.KernelStatsWriter;

import com.app.jiyun.MivpnVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VpnServiceCallback implements Function1 {
    public final int branch;
    public final MivpnVpnService service;

    public VpnServiceCallback(MivpnVpnService service, int branch) {
        this.branch = branch;
        this.service = service;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.branch) {
            case 0: {
                MivpnVpnService service = this.service;
                KernelSnapshot snap = (KernelSnapshot) value;
                Intrinsics.checkNotNullParameter(snap, "snap");
                try {
                    KernelStatsWriter.writeKernelStats(service, snap.connections, snap.uplinkTotal, snap.downlinkTotal, snap.trafficAvailable);
                } catch (Exception e) {
                    LogHelper.logFailure("writeKernelStats failed: ", e.getMessage(), "MivpnVpnService");
                }
                return Unit.INSTANCE;
            }
            case 1: {
                MivpnVpnService service = this.service;
                String cause = (String) value;
                Intrinsics.checkNotNullParameter(cause, "cause");
                if (!service.stopping && service.state == VpnMode.TUNNEL) {
                    service.broadcastStatus("suspended", cause);
                }
                return Unit.INSTANCE;
            }
            default: {
                MivpnVpnService service = this.service;
                String reason = (String) value;
                // reason may be null here; VpnServiceTask then recovers with bridge_disconnected.
                Log.w("MivpnVpnService", "onLibboxDisconnected: reason=" + reason + " isStopping=" + service.stopping + " mode=" + service.state);
                if (!service.stopping && service.state == VpnMode.TUNNEL) {
                    service.broadcastStatus("suspended", reason);
                    // Incremented before use, so the first disconnect gives attempts 1.
                    service.recoverAttempts++;
                    int attempts = service.recoverAttempts;
                    Handler handler = service.workerHandler;
                    if (handler != null) {
                        // Back off 1s, 2s, then 4s per attempt, never more than 5s.
                        handler.postDelayed(new VpnServiceTask(service, reason, 0), Math.min((1L << Math.min(attempts - 1, 2)) * 1000L, 5000L));
                    } else {
                        // Throws when workerHandler was never set.
                        Intrinsics.throwUninitializedPropertyAccessException("workerHandler");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
