package app.graphics;

// Font support flags shared by the glyph checks.
public final class FontSupport {
    public static int flags;

    private FontSupport() {
    }
}
