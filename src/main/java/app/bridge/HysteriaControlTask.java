/*
 * Runs one control request against the native VPN bridge and reports the outcome in a broadcast
 * that carries the request id. Action 0 stops the tunnel and clears the running flag both in
 * memory and in the shared "vpn_ipc" preferences. It also records the last error and broadcasts
 * VPN_STOPPED. Any other action fetches the status and broadcasts STATUS_RESULT. Exceptions thrown
 * by the bridge are wrapped as a Kotlin Result failure, so both paths pull out the error the same
 * way.
 */
package app.bridge;

import kotlin.Result;
import kotlin.ResultKt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.jiyun.DarkVpnBridge;
import com.app.jiyun.HysteriaVpnService;

/**
 * stopVPN / getStatus 的执行任务，结果通过广播回传。
 */
public final class HysteriaControlTask implements Runnable {

    public final int action;
    public final HysteriaVpnService service;
    public final int requestId;  // 回广播时原样带回，供接收方配对

    public HysteriaControlTask(HysteriaVpnService service, int requestId, int action) {
        this.action = action;
        this.service = service;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (action) {
            // The arrow-form case does not fall through, so action 0 never reaches the getStatus
            // branch.
            case 0 -> { // stopVPN
                Object result;
                try {
                    result = DarkVpnBridge.INSTANCE.stopVPN();
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                Throwable throwable = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
                if (throwable != null) {
                    Log.e("HysteriaVpnService", "stopVPN JNI 异常", throwable);
                }
                // A failure yields its exception message; otherwise the returned value itself is
                // the error string, and null means the stop succeeded.
                String err = (String) (throwable != null ? throwable.getMessage() : result);
                // The running flag is cleared whether or not stopVPN reported an error. Each write
                // uses commit, which writes synchronously, so both values are stored before the
                // broadcast goes out.
                HysteriaVpnService.tunRunning = false;
                service.getApplicationContext().getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("hy_running", false).commit();
                service.getApplicationContext().getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                    .edit().putString("hy_last_error", err).commit();
                Log.i("HysteriaVpnService", "stopVPN 完成 err=" + (err == null ? "null(成功)" : err));
                // 广播停止结果（带 req_id 配对）
                Intent intent = new Intent("com.app.jiyun.ipc.VPN_STOPPED");
                // setPackage limits delivery to receivers in this app's own package.
                intent.setPackage(service.getPackageName());
                intent.putExtra("req_id", requestId);
                // The error extra is present only on failure, so its absence signals success.
                if (err != null) {
                    intent.putExtra("error", err);
                }
                service.sendBroadcast(intent);
            }
            default -> { // getStatus
                Object result;
                try {
                    result = DarkVpnBridge.INSTANCE.getStatus();
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                Throwable throwable = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
                if (throwable != null) {
                    Log.e("HysteriaVpnService", "getStatus JNI 异常", throwable);
                }
                // When result is a failure, statusJson is null and the broadcast carries only
                // req_id, without a "result" extra. This path writes no preferences.
                String statusJson = (String) (result instanceof Result.Failure ? null : result);
                // 广播状态结果（带 req_id 配对）
                Intent intent = new Intent("com.app.jiyun.ipc.STATUS_RESULT");
                intent.setPackage(service.getPackageName());
                intent.putExtra("req_id", requestId);
                if (statusJson != null) {
                    intent.putExtra("result", statusJson);
                }
                service.sendBroadcast(intent);
            }
        }
    }
}
