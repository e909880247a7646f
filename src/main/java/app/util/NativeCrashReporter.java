/*
 * Records uncaught exceptions as JSON files. install sets a NativeCrashHandler as the default
 * handler once and keeps the prior handler in a static field. writeCrashReport prunes older
 * reports and gathers exception, thread, app and device details into an ordered map. It then
 * serialises the map by hand with escapeJson and writes the UTF-8 bytes to a uniquely named file
 * in the crash directory.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.bridge.JsonFileFilter;
import app.bridge.NativeCrashHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class NativeCrashReporter {

    private static final String TAG = "NativeCrashHandler";

    /**
     * install saves the old handler here before replacing it; the field stays null until install
     * runs.
     */
    public static Thread.UncaughtExceptionHandler previousHandler = null;

    /**
     * The volatile read plus the synchronized install mean concurrent first calls install only
     * once; later calls return at once.
     */
    public static volatile boolean installed = false;

    /**
     * Installs the crash handler once per process: uncaught exceptions are written as JSON reports
     * into files/crashes, then passed to the handler that was there before.
     */
    public static synchronized void install(Context context) {
        if (installed) {
            return;
        }
        Context app = context.getApplicationContext();
        String versionName = "";
        try {
            // versionName stays empty if the package lookup fails, since any exception is
            // swallowed.
            versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        File crashDir = new File(app.getFilesDir(), "crashes");
        // The result is ignored; a directory that already exists is fine.
        crashDir.mkdirs();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new NativeCrashHandler(crashDir,
                String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager())),
                app.getPackageName(), versionName));
        installed = true;
    }

    public static String escapeJson(String raw) {
        StringBuilder sb = new StringBuilder(raw.length() + 16);
        int length = raw.length();
        for (int i = 0; i < length; i++) {
            char ch = raw.charAt(i);
            if (ch == '\f') {
                sb.append("\\f");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '\"') {
                sb.append("\\\"");
            } else if (ch == '\\') {
                sb.append("\\\\");
            } else {
                switch (ch) {
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    default:
                        if (ch < ' ') {
                            sb.append(String.format("\\u%04x", (int) ch));
                            break;
                        } else {
                            sb.append(ch);
                            break;
                        }
                }
            }
        }
        return sb.toString();
    }

    public static void writeCrashReport(
            File crashDir,
            Thread thread,
            Throwable throwable,
            String appName,
            String packageName,
            String versionName) throws IOException {
        List<File> oldestFirst;
        // Any failure while listing or deleting old reports is swallowed, so the new report is
        // still written.
        try {
            File[] fileLists = crashDir.listFiles(new JsonFileFilter());
            // Keep only the newest 50 reports.
            if (fileLists != null && fileLists.length > 50) {
                // Files are sorted oldest first by modification time on a copy, and the first
                // length - 50 are deleted. With 53 reports, three go, and the new one makes 51.
                final Comparator<File> comparator = Comparator.comparingLong(File::lastModified);
                File[] arr = fileLists;
                if (arr.length != 0) {
                    arr = Arrays.copyOf(arr, arr.length);
                    if (arr.length > 1) {
                        Arrays.sort(arr, comparator);
                    }
                }
                oldestFirst = kotlin.collections.ArraysKt.asList(arr);
                int size = oldestFirst.size() - 50;
                for (int i = 0; i < size; i++) {
                    try {
                        oldestFirst.get(i).delete();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        long currentTimeMillis = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        String shortId = uuid.substring(0, 8);
        // The name joins wall-clock millis with the first 8 UUID characters, so two reports in one
        // millisecond differ unless those prefixes collide.
        File reportFile = new File(crashDir, "crash_" + currentTimeMillis + "_" + shortId + ".json");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            // The full stack trace, causes included, is captured as text.
            throwable.printStackTrace(pw);
        } catch (Throwable failure) {
            kotlin.io.CloseableKt.closeFinally(pw, failure);
            throw failure;
        }
        pw.close();
        String stackTrace = sw.toString();
        // Trimming removes the stray space when the manufacturer or model is empty.
        String deviceInfo = kotlin.text.StringsKt
                .trim(Build.MANUFACTURER + " " + Build.MODEL)
                .toString();
        // A null message is replaced by the throwable's toString in the report.
        String message = throwable.getMessage();
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>(
                kotlin.collections.MapsKt.mapCapacity(14));
        kotlin.Pair[] pairs = {
                new kotlin.Pair("level", "fatal"),
                new kotlin.Pair("type", "native_android_jvm"),
                new kotlin.Pair("thread", thread.getName()),
                new kotlin.Pair("exception_class", throwable.getClass().getName()),
                new kotlin.Pair("message",
                        message != null
                                ? message
                                : throwable.toString()),
                new kotlin.Pair("stack", stackTrace),
                new kotlin.Pair("platform", "android"),
                new kotlin.Pair("app_name", appName),
                new kotlin.Pair("package_name", packageName),
                new kotlin.Pair("app_version", versionName),
                new kotlin.Pair("os_version", Build.VERSION.RELEASE),
                new kotlin.Pair("device_model", deviceInfo),
                new kotlin.Pair("sdk_int", Build.VERSION.SDK_INT),
                new kotlin.Pair("occurred_at_ms", currentTimeMillis)
        };
        kotlin.collections.MapsKt.putAll(fields, pairs);
        StringBuilder json = new StringBuilder(512);
        json.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!first) {
                json.append(',');
            }
            json.append('"').append(escapeJson(key)).append("\":");
            // Nulls become the literal null, and numbers and booleans are written unquoted, so
            // sdk_int and occurred_at_ms appear as JSON numbers. Everything else is escaped and
            // quoted; a null versionName, for example, yields "app_version":null.
            if (value == null) {
                json.append("null");
            } else if (value instanceof Number) {
                json.append(value.toString());
            } else if (value instanceof Boolean) {
                json.append(String.valueOf(((Boolean) value).booleanValue()));
            } else {
                json.append('\"').append(escapeJson(value.toString())).append('\"');
            }
            first = false;
        }
        json.append('}');
        // Bytes rather than characters are written, so the logged size counts UTF-8 bytes.
        byte[] raw = json.toString().getBytes(kotlin.text.Charsets.UTF_8);
        // A failure to open the file propagates as the method's IOException.
        FileOutputStream fos = new FileOutputStream(reportFile);
        // If the write fails, the stream goes to closeFinally with the failure, which is rethrown.
        // The log line is reached only after a successful close.
        try {
            fos.write(raw);
        } catch (Throwable failure) {
            kotlin.io.CloseableKt.closeFinally(fos, failure);
            throw failure;
        }
        fos.close();
        Log.e(TAG, "crash written: " + reportFile.getName() + " size=" + raw.length);
    }
}
