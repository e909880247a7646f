package app.emoji;

// Marks a run of text drawn as one glyph; backspace deletes the whole run.
public class GlyphSpan {
    public GlyphSpan() {
    }
}
