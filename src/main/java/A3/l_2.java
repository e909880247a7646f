package A3;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

// The loaded emoji data, kept under the name the code uses for it (emoji2's MetadataRepo): the
// emoji typeface and the metadata read from its font file.
public final class l_2 {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public l_2(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
