package app.bridge;

import java.util.Set;
import java.util.function.BiFunction;

import kotlin.jvm.functions.Function2;

/**
 * Adapts a ProcessTracker to BiFunction for compute and computeIfPresent. Every branch makes the
 * same call. The function must be a ProcessTracker, or the cast fails.
 */
public final class ProcessSetUpdater implements BiFunction {
    public final int branch;
    public final Function2 function;

    public ProcessSetUpdater(Function2 function2, int branch) {
        this.branch = branch;
        this.function = function2;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        int branch = this.branch;
        ProcessTracker tracker = (ProcessTracker) this.function;
        switch (branch) {
            case 0:
                return (Set) tracker.invoke(obj, obj2);
            case 1:
                return (Set) tracker.invoke(obj, obj2);
            case 2:
                return (Set) tracker.invoke(obj, obj2);
            default:
                return (Set) tracker.invoke(obj, obj2);
        }
    }
}
