package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

// What every backend is created with: the application context and the wall and uptime clocks.
public final class BackendConfig {
    public final Context context;
    public final Clock wallClock;
    public final Clock uptimeClock;

    public BackendConfig(Context context, Clock wallClock, Clock uptimeClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
    }
}
