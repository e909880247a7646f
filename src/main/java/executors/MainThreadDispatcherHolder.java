package executors;

// Holds the one shared MainThreadDispatcher; SingletonProvider creates it on first use.
public final class MainThreadDispatcherHolder {
    public static volatile MainThreadDispatcher instance;

    private MainThreadDispatcherHolder() {
    }
}
