/*
 * Creates transport backends by name on first request and caches them for later lookups. The
 * factory for a name comes from a FactoryManager, and the backend is built with a CreationContext
 * taken from the shared config. One lock covers both the check and the insert, so concurrent
 * callers for the same name share a single backend.
 */
package app.transport;

import android.content.Context;

import app.platform.FactoryManager;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.CreationContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import java.util.HashMap;

public final class BackendRegistry {
    public final HashMap backends = new HashMap();
    public final FactoryManager factoryManager;
    public final BackendConfig config;

    public BackendRegistry(Context context, BackendConfig backendConfig) {
        this.factoryManager = new FactoryManager(context, 29);
        this.config = backendConfig;
    }

    public final TransportBackend getBackend(String name) {
        TransportBackend backend;
        synchronized (this) {
            if (!this.backends.containsKey(name)) {
                CctBackendFactory factory = this.factoryManager.getFactory(name);
                // With no factory nothing is cached and null comes back, so the lookup runs again
                // on the next call.
                if (factory == null) {
                    return null;
                }
                BackendConfig backendConfig = this.config;
                CreationContext creationContext = CreationContext.create(backendConfig.context, backendConfig.wallClock, backendConfig.uptimeClock, name);
                TransportBackend created = factory.create(creationContext);
                // The created backend is stored even if it is null; containsKey is then true, so
                // later calls return null without trying again.
                this.backends.put(name, created);
            }
            backend = (TransportBackend) this.backends.get(name);
        }
        return backend;
    }
}
