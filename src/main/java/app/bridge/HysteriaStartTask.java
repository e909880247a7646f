/*
 * Adds the tun file descriptor to the given config, starts the tunnel through the native VPN
 * bridge, and then records and broadcasts the result. If the config fails to parse, the task ends
 * with a VPN_STARTED broadcast carrying a config_parse_failed error. That happens before the
 * bridge is called and before any state changes. Otherwise the outcome sets the in-memory and
 * shared-preference running flags and the last error. It also writes a probe log line and sends a
 * VPN_STARTED broadcast keyed by the request id.
 */
package app.bridge;

import kotlin.Result;
import kotlin.ResultKt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.jiyun.DarkVpnBridge;
import com.app.jiyun.HysteriaVpnService;

import org.json.JSONObject;

/**
 * 注入 tun_fd 后调 SDK 的 startVPN，结果写入共享偏好并通过广播回传（带 req_id 配对）。
 */
public final class HysteriaStartTask implements Runnable {

    public final String configJson;
    public final int tunFd;
    public final HysteriaVpnService service;
    public final int requestId;

    public HysteriaStartTask(String configJson, int tunFd,
                             HysteriaVpnService service, int requestId) {
        this.configJson = configJson;
        this.tunFd = tunFd;
        this.service = service;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int fd = tunFd;
        String jsonFinal;
        try {
            // put replaces any existing tun_fd; e.g. {"mode":"x"} with fd 42 becomes
            // {"mode":"x","tun_fd":42}.
            JSONObject json = new JSONObject(configJson);
            json.put("tun_fd", fd);
            jsonFinal = json.toString();
        } catch (Exception e) {
            Log.e("HysteriaVpnService", "inject tun_fd 失败", e);
            Intent intent = new Intent("com.app.jiyun.ipc.VPN_STARTED");
            intent.setPackage(service.getPackageName());
            intent.putExtra("req_id", requestId);
            intent.putExtra("error", "config_parse_failed:" + e.getMessage());
            service.sendBroadcast(intent);
            return;
        }

        // 调 SDK；JNI 异常折成失败结果
        Object resultBox;
        try {
            resultBox = DarkVpnBridge.INSTANCE.startVPN(jsonFinal);
        } catch (Throwable e) {
            resultBox = ResultKt.createFailure(e);
        }
        Throwable throwable = (resultBox instanceof Result.Failure ? ((Result.Failure) resultBox).exception : null);
        if (throwable != null) {
            Log.e("HysteriaVpnService", "startVPN JNI 异常", throwable);
        }
        // SDK 返回 null 表示成功，否则为错误描述
        String err = (String) (throwable != null ? throwable.getMessage() : resultBox);

        // tunRunning is true only when the bridge returned null without throwing; the same value
        // goes into hy_running, so the preference mirrors the static field.
        HysteriaVpnService.tunRunning = (err == null);
        service.getApplicationContext().getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
            .edit().putBoolean("hy_running", HysteriaVpnService.tunRunning).commit();
        service.getApplicationContext().getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
            .edit().putString("hy_last_error", err).commit();
        Log.i("HysteriaVpnService", "startVPN 完成 err=" + (err == null ? "null(成功)" : err)
            + " sdk_fd=" + fd);
        ProbeFileLog.writeLine("StartVPN 返回：" + (err == null
            ? "成功（隧道已起，等 QUIC 握手）"
            : "失败 err=" + err) + " sdk_fd=" + fd);

        // 广播启动结果，带 req_id 配对
        Intent okIntent = new Intent("com.app.jiyun.ipc.VPN_STARTED");
        okIntent.setPackage(service.getPackageName());
        okIntent.putExtra("req_id", requestId);
        if (err != null) {
            okIntent.putExtra("error", err);
        }
        service.sendBroadcast(okIntent);
    }
}
