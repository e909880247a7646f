/*
 * Runs one ping probe as a coroutine body: it starts the system ping binary for a host, reads all
 * of its output and returns the average reply time in whole milliseconds, or null. With a
 * non-empty key the process sits in the owner's processesByKey set while it runs, so
 * ProbeProcessRegistry.releaseKey can kill it. The key is checked against releasedKeys before
 * start, after start, after registration and after reading. ProcessSetUpdater and ProcessTracker
 * perform the atomic add and remove on that map.
 */
package app.bridge;

import app.common.LogHelper;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

public final class PingProbeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String host;
    public final String key;
    public final ProbeProcessRegistry owner;
    public final int count;
    public final long timeoutMs;

    public PingProbeCoroutine(ProbeProcessRegistry owner, String key, String host, int count, long timeoutMs, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.key = key;
        this.host = host;
        this.count = count;
        this.timeoutMs = timeoutMs;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh copy for the given continuation and runs it straight away with Unit as
        // the resumed value.
        return ((PingProbeCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object scope, Continuation continuation) {
        return new PingProbeCoroutine(this.owner, this.key, this.host, this.count, this.timeoutMs, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        ConcurrentHashMap<String, Set<Process>> processesByKey = owner.processesByKey;
        ConcurrentHashMap.KeySetView<String, Boolean> releasedKeys = owner.releasedKeys;
        // releaseKey puts the key into releasedKeys, so a released key never starts a process.
        if (releasedKeys.contains(key)) {
            return null;
        }
        // ping's -W wait takes whole seconds.
        int timeoutSec = (int) Math.ceil(this.timeoutMs / 1000.0d);
        if (timeoutSec < 1) {
            timeoutSec = 1;
        }
        Process process;
        try {
            // -n keeps output numeric, -c sets the reply count and -w bounds the whole run; with a
            // 3 s wait and count 4 the deadline is 3*4+1 = 13 s.
            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/ping", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), "-w", String.valueOf((timeoutSec * count) + 1), host);
            // Merged stderr lets the single read below drain everything ping writes.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
        } catch (Exception e) {
            LogHelper.logFailure("start ping failed: ", e.getMessage(), "ProbeLatency");
            return null;
        }
        // A release that arrived during start found no tracked process to kill, so the new one is
        // killed here.
        if (releasedKeys.contains(key)) {
            process.destroyForcibly();
            return null;
        }
        if (key.length() > 0) {
            // Atomically adds the process to the key's set, creating the set when the key is
            // absent.
            processesByKey.compute(key, new ProcessSetUpdater(new ProcessTracker(process, 0), 3));
            // The key may have been released while the process was being registered.
            if (releasedKeys.contains(key)) {
                // releaseKey removes the whole set and force-kills every process in it, including
                // this one.
                owner.releaseKey(key);
            }
        }
        Integer latencyMs;
        try {
            InputStream inputStream = process.getInputStream();
            Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
            String output;
            try {
                output = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable readError) {
                try {
                    // Closes the reader, keeping any close failure as suppressed on the read
                    // error, then rethrows into the outer handlers.
                    throw readError;
                } finally {
                    CloseableKt.closeFinally(bufferedReader, readError);
                }
            }
            bufferedReader.close();
            // Output is drained first, so ping cannot stall on a full pipe while this waits for it
            // to exit.
            process.waitFor();
            Sequence<MatchResult> matches = ProbeProcessRegistry.PING_TIME_PATTERN.findAll(output, 0);
            Sequence<String> mapped = SequencesKt.map(matches, match -> match.getGroupValues().get(1));
            // Captures that are not valid numbers, such as a lone dot, are dropped; replies of
            // 10.2, 12.4 and 11.0 ms average 11.2 and truncate to 11.
            List<Double> times = SequencesKt.toList(SequencesKt.mapNotNull(mapped, StringsKt::toDoubleOrNull));
            // Output with no time= match gives null, and so does a key released while ping ran:
            // the killed ping has still printed its earlier replies.
            latencyMs = times.isEmpty() || releasedKeys.contains(key) ? null : Integer.valueOf((int) CollectionsKt.averageOfDouble(times));
        } catch (Exception e) {
            // Any Exception while reading or waiting yields null, after the process is untracked
            // and destroyed.
            Log.w("ProbeLatency", "ping failed: " + e.getMessage());
            if (key.length() > 0) {
                processesByKey.computeIfPresent(key, new ProcessSetUpdater(new ProcessTracker(process, 1), 1));
            }
            process.destroy();
            return null;
        } catch (Throwable error) {
            // Non-Exception throwables get the same cleanup but are rethrown.
            if (key.length() > 0) {
                processesByKey.computeIfPresent(key, new ProcessSetUpdater(new ProcessTracker(process, 1), 2));
            }
            process.destroy();
            throw error;
        }
        if (key.length() > 0) {
            // Untracks the process on success; an emptied set drops the key from the map.
            processesByKey.computeIfPresent(key, new ProcessSetUpdater(new ProcessTracker(process, 1), 0));
        }
        process.destroy();
        return latencyMs;
    }
}
