package app.bridge;

import app.util.NativeCrashReporter;

import android.util.Log;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/**
 * Writes a crash report for any uncaught exception, then passes the exception on.
 */
public final class NativeCrashHandler implements Thread.UncaughtExceptionHandler {
    public final String abi;
    public final File crashFile;
    public final String deviceModel;
    public final String versionName;

    public NativeCrashHandler(File file, String versionName, String deviceModel, String abi) {
        this.crashFile = file;
        this.versionName = versionName;
        this.deviceModel = deviceModel;
        this.abi = abi;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread t, Throwable e) {
        File file = this.crashFile;
        String versionName = this.versionName;
        String deviceModel = this.deviceModel;
        String abi = this.abi;
        // Throwable is caught so that a failed report never stops the hand-off to the previous
        // handler.
        try {
            Intrinsics.b(t);
            Intrinsics.b(e);
            NativeCrashReporter.writeCrashReport(file, t, e, versionName, deviceModel, abi);
        } catch (Throwable th) {
            Log.e("NativeCrashHandler", "writeCrashFile failed", th);
        }
        // Chain to the handler that was installed before this one.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = NativeCrashReporter.previousHandler;
        // With no previous handler, nothing follows the report.
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(t, e);
        }
    }
}
