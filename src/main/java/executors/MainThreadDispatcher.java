package executors;

import android.os.Handler;

// A dispatcher bound to one Handler; SingletonProvider binds it to the main looper.
public final class MainThreadDispatcher {
    public final Handler handler;

    public MainThreadDispatcher(Handler handler) {
        this.handler = handler;
    }
}
