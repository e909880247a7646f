package app.emoji;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

// The loaded emoji data: the emoji typeface and the metadata read from its font file.
public final class MetadataRepo {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public MetadataRepo(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
