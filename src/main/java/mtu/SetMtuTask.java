/*
 * Calls the SDK's setMTU once and turns every outcome, including a thrown JNI error, into a single
 * MTU_RESULT broadcast. The receiver tells success from failure only by whether the error extra is
 * present.
 */
package mtu;

import android.content.Intent;
import android.util.Log;

import com.app.jiyun.DarkVpnBridge;
import com.app.jiyun.HysteriaVpnService;

/**
 * setMTU 的执行任务，结果通过 MTU_RESULT 广播回传（带 req_id 配对）。
 */
public final class SetMtuTask implements Runnable {
    public final HysteriaVpnService service;
    public final int mtu;
    public final int requestId;
    public final int action;

    public SetMtuTask(HysteriaVpnService service, int mtu, int requestId, int action) {
        this.service = service;
        this.mtu = mtu;
        this.requestId = requestId;
        this.action = action;
    }

    @Override
    public final void run() {
        String err;
        try {
            // A null return means the SDK took the MTU; otherwise it is the error text.
            err = DarkVpnBridge.INSTANCE.setMTU(mtu);
        } catch (Throwable e) {
            Log.e("HysteriaVpnService", "setMTU JNI 异常", e);
            // A Throwable without a message still yields a non-null err, its simple class name, so
            // a failure never reads as success.
            err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        Log.i("HysteriaVpnService", "setMTU 完成 mtu=" + mtu + " err=" + (err == null ? "null(成功)" : err));
        Intent intent = new Intent("com.app.jiyun.ipc.MTU_RESULT");
        // setPackage limits delivery to receivers within this app's package.
        intent.setPackage(service.getPackageName());
        intent.putExtra("req_id", requestId);
        if (err != null) {
            intent.putExtra("error", err);
        }
        service.sendBroadcast(intent);
    }
}
