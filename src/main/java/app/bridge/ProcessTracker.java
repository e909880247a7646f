/*
 * Remaps one key's entry in the probe registry's processesByKey map: branch 0 adds its process to
 * the set, and any other branch removes it through ProbeProcessRegistry.removeProcess, whose null
 * result on an emptied set makes the map drop the key.
 */
package app.bridge;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ProcessTracker implements Function2 {
    public final int branch;
    public final Process process;

    public ProcessTracker(Process process, int branch) {
        this.branch = branch;
        this.process = process;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object mapKey, Object mapValue) {
        switch (this.branch) {
            case 0: {
                // Adds the process to the key's set, creating the set if needed.
                String key = (String) mapKey;
                Set current = (Set) mapValue;
                Intrinsics.checkNotNullParameter(key, "<unused var>");
                if (current == null) {
                    // A concurrent set, because releaseKey may iterate it while other probes add
                    // or remove.
                    current = ConcurrentHashMap.newKeySet();
                }
                Process process = this.process;
                Intrinsics.checkNotNull(process);
                current.add(process);
                return current;
            }
            default: {
                String key = (String) mapKey;
                Set current = (Set) mapValue;
                // Callers use computeIfPresent for removal, so current is non-null here.
                return ProbeProcessRegistry.removeProcess(this.process, key, current);
            }
        }
    }
}
