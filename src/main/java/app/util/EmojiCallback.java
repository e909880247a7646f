package app.util;

import A3.l_2;

// Told how loading the emoji data ended.
public interface EmojiCallback {
    void onLoaded(l_2 metadataRepo);

    void onFailed(Throwable error);
}
