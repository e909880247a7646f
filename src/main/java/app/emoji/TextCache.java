package app.emoji;

import android.text.TextPaint;

// The system-font glyph check: a small paint and one reusable builder per thread.
public class TextCache implements TextCacheKey {
    public static final ThreadLocal<StringBuilder> builders = new ThreadLocal<>();
    public final TextPaint paint;

    public TextCache() {
        this.paint = new TextPaint();
        this.paint.setTextSize(10.0f);
    }
}
