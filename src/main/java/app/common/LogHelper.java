package app.common;

import android.util.Log;

// Small shared helpers: the prefixed error log and the pieces of generated equals/hashCode/toString.
public final class LogHelper {
    private LogHelper() {
    }

    // Logs prefix + msg under tag; a null msg prints as "null".
    public static void logFailure(String prefix, String msg, String tag) {
        Log.e(tag, prefix + msg);
    }

    // One step of a generated hashCode: folds s into acc, then multiplies by factor.
    public static int hashStep(String s, int acc, int factor) {
        return (acc + (s == null ? 0 : s.hashCode())) * factor;
    }

    // Appends the last value and the closing suffix of a generated toString.
    public static String finishString(StringBuilder sb, String value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendLong(StringBuilder sb, long value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }
}
