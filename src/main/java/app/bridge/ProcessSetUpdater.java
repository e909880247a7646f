/*
 * Adapts a ProcessTracker to the BiFunction that ConcurrentHashMap.compute and computeIfPresent
 * take. Every branch value delegates the same way, so the tracker's own branch alone decides
 * between adding and removing.
 */
package app.bridge;

import java.util.function.BiFunction;

import kotlin.jvm.functions.Function2;

public final class ProcessSetUpdater implements BiFunction {
    public final int branch;
    public final Function2 function;

    public ProcessSetUpdater(Function2 function, int branch) {
        this.branch = branch;
        this.function = function;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object key, Object current) {
        // Any other Function2 here fails with ClassCastException.
        ProcessTracker tracker = (ProcessTracker) this.function;
        switch (branch) {
            case 0:
                return tracker.invoke(key, current);
            case 1:
                return tracker.invoke(key, current);
            case 2:
                return tracker.invoke(key, current);
            default:
                return tracker.invoke(key, current);
        }
    }
}
