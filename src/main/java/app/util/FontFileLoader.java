package app.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

// Maps font files into memory.
public final class FontFileLoader {
    private FontFileLoader() {
    }

    // The whole file mapped read-only, or null when it cannot be read.
    public static MappedByteBuffer mapFile(Context context, String path) {
        try (FileInputStream in = new FileInputStream(path); FileChannel channel = in.getChannel()) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            return null;
        }
    }
}
