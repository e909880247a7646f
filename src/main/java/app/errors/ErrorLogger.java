package app.errors;

import android.util.Log;

// Logs failures of background work that nobody else observes.
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void report(Throwable error) {
        Log.e("ErrorLogger", "Background work failed", error);
    }
}
