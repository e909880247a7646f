package app.util;

import android.content.Context;
import android.content.SharedPreferences;

// The "vpn_ipc" preferences the UI process and the VPN services share. MODE_MULTI_PROCESS makes each
// get reread what another process committed.
public final class IpcPrefs {
    private IpcPrefs() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS);
    }
}
