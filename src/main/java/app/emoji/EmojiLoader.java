package app.emoji;

import android.content.Context;

import app.camera.EmojiConfig;
import app.font.FontResult;
import app.util.EmojiCallback;

import java.io.File;

/**
 * Loads the emoji font at fontPath once and tells callback how it went; finish drops the callback,
 * so a load reports at most once. lock guards callback.
 */
public class EmojiLoader {
    public final Object lock = new Object();
    public EmojiCallback callback;
    public final EmojiConfig config;
    public final Context context;
    public final String fontPath;

    public EmojiLoader(Context context, EmojiConfig config, String fontPath, EmojiCallback callback) {
        this.context = context;
        this.config = config;
        this.fontPath = fontPath;
        this.callback = callback;
    }

    // Status 0 when the font file can be read, 1 (not found) otherwise.
    public FontResult fetchFonts() {
        return new FontResult(fontPath, new File(fontPath).canRead() ? 0 : 1);
    }

    public void finish() {
        synchronized (lock) {
            callback = null;
        }
    }
}
