package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Tracks running probe processes by key. activeKeys holds released keys, bounded at 1024.
 */
public final class ProbeProcessRegistry {
    /**
     * Allows only letters, digits and . _ : [ ] -, which covers hostnames, IPv4 and bracketed
     * IPv6.
     */
    public static final Regex HOST_PATTERN = new Regex("^[A-Za-z0-9._:\\[\\]-]+$");
    public static final Regex PING_TIME_PATTERN;
    // One probe's failure must not cancel the others, and ping blocks, so the jobs run on IO.
    public CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    public final ConcurrentHashMap<String, Set<Process>> processesByKey = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> activeKeys = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap<Long, MethodChannel.Result> failures = new ConcurrentHashMap<>();
    public final AtomicLong nextId = new AtomicLong(1);

    static {
        // Captures the number after time= or time<. For example, "time=12.3 ms" gives 12.3.
        RegexOption regexOption = RegexOption.IGNORE_CASE;
        Intrinsics.checkNotNullParameter(regexOption, "option");
        int i = regexOption.getValue();
        // With CASE_INSENSITIVE (2) also set UNICODE_CASE (64).
        Pattern compile = Pattern.compile("time[=<]([0-9.]+)\\s*ms", (i & 2) != 0 ? i | 64 : i);
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        PING_TIME_PATTERN = new Regex(compile);
    }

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
    public final void releaseKey(String str) {
        if (str.length() == 0) {
            return;
        }
        ConcurrentHashMap.KeySetView keySetView = this.activeKeys;
        keySetView.add(str);
        // Past 1024 entries the set is cleared and only this key is kept, so earlier released keys
        // can start probes again.
        if (keySetView.size() > 1024) {
            keySetView.clear();
            keySetView.add(str);
        }
        // The whole set is removed first, so later computeIfPresent calls for these processes find
        // nothing.
        Set set = (Set) this.processesByKey.remove(str);
        if (set != null) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
                // A failure to kill one process does not stop the rest.
                try {
                    ((Process) it.next()).destroyForcibly();
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
    }
}
