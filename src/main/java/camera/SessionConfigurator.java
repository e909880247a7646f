package camera;

import java.util.concurrent.Executor;

// Applies camera session configuration updates on its executor; each update gets the next id.
public class SessionConfigurator {
    public final Executor executor;
    private long lastUpdateId;

    public SessionConfigurator(Executor executor) {
        this.executor = executor;
    }

    public synchronized long updateSessionConfig() {
        return ++lastUpdateId;
    }
}
