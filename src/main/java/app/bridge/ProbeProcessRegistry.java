package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Tracks running probe processes by key, and the released keys (at most 1024).
 */
public final class ProbeProcessRegistry {
    /**
     * Allows only letters, digits and . _ : [ ] -, which covers hostnames, IPv4 and bracketed
     * IPv6.
     */
    public static final Regex HOST_PATTERN = new Regex("^[A-Za-z0-9._:\\[\\]-]+$");
    // Captures the number after time= or time<, in any case. For example, "time=12.3 ms" gives 12.3.
    public static final Regex PING_TIME_PATTERN = new Regex("time[=<]([0-9.]+)\\s*ms", RegexOption.IGNORE_CASE);
    // One probe's failure must not cancel the others, and ping blocks, so the jobs run on IO.
    public CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    public final ConcurrentHashMap<String, Set<Process>> processesByKey = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> releasedKeys = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap<Long, MethodChannel.Result> pendingResults = new ConcurrentHashMap<>();
    public final AtomicLong nextId = new AtomicLong(1);

    // Removes the process from the set; returns null once the set is empty so the map entry goes away.
    public static Set removeProcess(Process process, String key, Set current) {
        Intrinsics.checkNotNullParameter(key, "<unused var>");
        Intrinsics.checkNotNullParameter(current, "current");
        current.remove(process);
        if (!current.isEmpty()) {
            return current;
        }
        return null;
    }

    /**
     * Marks the key as released and kills its processes. An empty key is ignored, matching the
     * probe, which never registers one.
     */
    public final void releaseKey(String key) {
        if (key.length() == 0) {
            return;
        }
        releasedKeys.add(key);
        // Past 1024 entries the set is cleared and only this key is kept, so earlier released keys
        // can start probes again.
        if (releasedKeys.size() > 1024) {
            releasedKeys.clear();
            releasedKeys.add(key);
        }
        // The whole set is removed first, so later computeIfPresent calls for these processes find
        // nothing.
        Set<Process> set = this.processesByKey.remove(key);
        if (set != null) {
            Iterator<Process> it = set.iterator();
            while (it.hasNext()) {
                // A failure to kill one process does not stop the rest.
                try {
                    it.next().destroyForcibly();
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
    }
}
