package app.util;

import app.emoji.MetadataRepo;

// Told how loading the emoji data ended.
public interface EmojiCallback {
    void onLoaded(MetadataRepo metadataRepo);

    void onFailed(Throwable error);
}
