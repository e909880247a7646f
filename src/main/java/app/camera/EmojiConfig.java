package app.camera;

// The font-request configuration an EmojiLoader loads under.
public class EmojiConfig {
    public EmojiConfig() {
    }
}
