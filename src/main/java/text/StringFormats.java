package text;

// Message building shared by the text helpers.
public final class StringFormats {
    private StringFormats() {
    }

    // prefix, then value, then suffix, in a builder the caller can extend.
    public static StringBuilder concat(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
