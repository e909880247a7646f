package executors;

import android.os.Handler;

// Dispatches work through a Handler, in SingletonProvider's case one bound to the main looper.
public final class MainThreadDispatcher {
    public final Handler handler;

    public MainThreadDispatcher(Handler handler) {
        this.handler = handler;
    }
}
