package app.util;

import android.content.Context;

/**
 * Publishes the kernel's stats to the UI process: vpn_ipc key mv_kernel_stats holds
 * "timestamp|connections|uplink|downlink|trafficAvailable", the format collectVpnDiagnostics reads.
 */
public final class KernelStatsWriter {
    private KernelStatsWriter() {
    }

    public static void writeKernelStats(Context context, int connections, long uplinkTotal, long downlinkTotal, boolean trafficAvailable) {
        String value = System.currentTimeMillis() + "|" + connections + "|" + uplinkTotal + "|" + downlinkTotal + "|" + trafficAvailable;
        // Mode 4 (MODE_MULTI_PROCESS) and commit(), like the other vpn_ipc writers, so the UI process rereads it.
        context.getApplicationContext().getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS).edit()
                .putString("mv_kernel_stats", value).commit();
    }
}
