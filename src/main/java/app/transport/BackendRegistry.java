package app.transport;

import android.content.Context;

import app.platform.FactoryManager;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final HashMap backends = new HashMap();
    public final FactoryManager factoryManager;
    public final BackendConfig config;

    public BackendRegistry(Context context, BackendConfig backendConfig) {
        this.factoryManager = new FactoryManager(context, 29);
        this.config = backendConfig;
    }

    public final Backend getBackend(String str) {
        Backend backend;
        synchronized (this) {
            if (!this.backends.containsKey(str)) {
                CctBackendFactory factory = this.factoryManager.getFactory(str);
                if (factory == null) {
                    return null;
                }
                BackendConfig backendConfig = this.config;
                CreationContext creationContext = new CreationContext(backendConfig.context, backendConfig.wallClock, backendConfig.uptimeClock, str);
                Backend created = factory.create(creationContext);
                this.backends.put(str, created);
            }
            backend = (Backend) this.backends.get(str);
        }
        return backend;
    }
}
