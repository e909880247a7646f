/*
 * Handles uncaught exceptions by asking NativeCrashReporter to write a crash report into crashDir,
 * tagged with the app name, package and version. It then hands the same thread and throwable to
 * NativeCrashReporter.previousHandler if one is set.
 */
package app.bridge;

import app.util.NativeCrashReporter;

import android.util.Log;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class NativeCrashHandler implements Thread.UncaughtExceptionHandler {
    public final String appName;
    public final File crashDir;
    public final String packageName;
    public final String versionName;

    public NativeCrashHandler(File crashDir, String appName, String packageName, String versionName) {
        this.crashDir = crashDir;
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread t, Throwable e) {
        // Catching Throwable means even an Error from the writer is only logged, so the previous
        // handler is still reached.
        try {
            Intrinsics.checkNotNull(t);
            Intrinsics.checkNotNull(e);
            NativeCrashReporter.writeCrashReport(crashDir, t, e, appName, packageName, versionName);
        } catch (Throwable reportError) {
            Log.e("NativeCrashHandler", "writeCrashFile failed", reportError);
        }
        // Chain to the handler that was installed before this one.
        Thread.UncaughtExceptionHandler previousHandler = NativeCrashReporter.previousHandler;
        // With no previous handler set, the method just returns after writing the report.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
