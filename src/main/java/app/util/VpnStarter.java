package app.util;

import android.content.Context;
import android.content.Intent;

import com.app.jiyun.MivpnVpnService;

/**
 * Starts MivpnVpnService with a config once the user has given VPN consent.
 */
public final class VpnStarter {
    private VpnStarter() {
    }

    public static void start(Context context, String config) {
        Intent intent = new Intent(context, MivpnVpnService.class);
        intent.putExtra(MivpnVpnService.EXTRA_CONFIG_JSON, config);
        // The service goes to the foreground in onCreate, as a foreground start requires.
        context.startForegroundService(intent);
    }
}
