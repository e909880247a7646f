package app.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finds the emoji metadata in an OpenType font: the "Emji" data map of the font's "meta" table.
 * All OpenType numbers are big-endian.
 */
public final class MetadataReader {
    private static final int META_TAG = 0x6D657461;
    private static final int EMJI_TAG = 0x456D6A69;

    private MetadataReader() {
    }

    // A buffer over the metadata bytes; IOException when the font has none.
    public static ByteBuffer read(ByteBuffer font) throws IOException {
        ByteBuffer in = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        try {
            int numTables = in.getShort(4) & 0xFFFF;
            if (numTables > 100) {
                throw new IOException("Cannot read metadata.");
            }
            for (int i = 0; i < numTables; i++) {
                int record = 12 + i * 16;
                if (in.getInt(record) != META_TAG) {
                    continue;
                }
                int meta = in.getInt(record + 8);
                int dataMaps = in.getInt(meta + 12);
                for (int j = 0; j < dataMaps; j++) {
                    int map = meta + 16 + j * 12;
                    if (in.getInt(map) == EMJI_TAG) {
                        in.position(meta + in.getInt(map + 4));
                        in.limit(in.position() + in.getInt(map + 8));
                        return in.slice();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Cannot read metadata.", e);
        }
        throw new IOException("Cannot read metadata.");
    }
}
