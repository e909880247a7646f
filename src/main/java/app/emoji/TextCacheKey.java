package app.emoji;

// Decides whether the system font can draw a piece of text.
public interface TextCacheKey {
}
