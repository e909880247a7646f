/*
 * Turns a backend name into a new factory instance. getFactory looks the name up in a
 * name-to-class map that factories builds on first use from the manifest meta-data through
 * discover, then creates the class through its no-argument constructor. Every failure (no
 * meta-data, unknown name, a class that cannot be loaded or is not a CctBackendFactory) ends in an
 * empty map or a null result, not an exception.
 */
package app.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds backend factories by name. The manifest declares them as meta-data of the
 * TransportBackendDiscovery service: key "backend:" + factory class, value a comma-separated list
 * of backend names. The meta-data is read once.
 */
public final class FactoryManager {
    private static final String TAG = "BackendRegistry";
    private static final String BACKEND_KEY_PREFIX = "backend:";

    public final Context context;
    public final int kind;
    private Map<String, String> factoriesByName;

    public FactoryManager(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    // The factory for a backend name, or null when none is declared or it cannot be created.
    public CctBackendFactory getFactory(String name) {
        // The first call reads the manifest, and later calls reuse that map.
        String className = factories().get(name);
        if (className == null) {
            return null;
        }
        try {
            // Each call builds a fresh instance. asSubclass raises ClassCastException when the
            // named class is not a CctBackendFactory.
            return Class.forName(className).asSubclass(CctBackendFactory.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "Could not instantiate " + className, e);
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls run discover only once. An empty result is
     * cached too, so discovery is never retried.
     */
    private synchronized Map<String, String> factories() {
        if (factoriesByName == null) {
            factoriesByName = discover();
        }
        return factoriesByName;
    }

    private Map<String, String> discover() {
        Map<String, String> names = new HashMap<>();
        Bundle metaData = null;
        try {
            // Throws NameNotFoundException when the discovery service is not declared in the
            // manifest.
            ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, TransportBackendDiscovery.class), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Application info not found.");
        }
        if (metaData == null) {
            return names;
        }
        // For example, key "backend:a.B" with value "cct, ,x" maps both "cct" and "x" to "a.B",
        // and the blank piece is dropped. If two keys list the same name, the one visited later
        // wins.
        for (String key : metaData.keySet()) {
            Object value = metaData.get(key);
            if (value instanceof String && key.startsWith(BACKEND_KEY_PREFIX)) {
                for (String name : ((String) value).split(",", -1)) {
                    name = name.trim();
                    if (!name.isEmpty()) {
                        names.put(name, key.substring(BACKEND_KEY_PREFIX.length()));
                    }
                }
            }
        }
        return names;
    }
}
