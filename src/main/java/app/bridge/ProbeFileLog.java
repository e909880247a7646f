/*
 * Appends timestamped lines to the single file named by the public logFilePath field; while that
 * field is null, writing does nothing.
 */
package app.bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Probe 文件日志：向 {@link #logFilePath} 单文件追加带时戳的行，写入自带锁。
 */
public abstract class ProbeFileLog {

    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the logLock block.
     */
    public static final SimpleDateFormat logDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    public static final Object logLock = new Object();
    public static volatile String logFilePath;

    /**
     * 写一行日志（自带时戳）。线程安全（内部同步）。
     * 失败静默吞掉。
     */
    public static void writeLine(String msg) {
        // The volatile path is read once, so a concurrent change cannot come between the null
        // check and its use.
        final String path = logFilePath;
        if (path == null) return;
        synchronized (logLock) {
            try {
                File f = new File(path);
                // 限制文件大小：超过 256KB 时先处理旧文件
                if (f.length() > 256 * 1024) {
                    FilesKt.deleteRecursively(f);
                }
                final String line = logDateFormat.format(new Date()) + "  " + msg + "\n";
                Charset charset = Charsets.UTF_8;
                FileOutputStream stream = new FileOutputStream(f, true);
                try {
                    FilesKt.writeTextImpl(stream, line, charset);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                stream.close();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
    }

}
