package app.font;

// One fetched font: its file path and status (0 ok, 1 not found, 2 unavailable, 3 malformed request).
public final class FontResult {
    public final String path;
    public final int statusCode;

    public FontResult(String path, int statusCode) {
        this.path = path;
        this.statusCode = statusCode;
    }
}
