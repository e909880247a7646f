/*
 * Builds a byte buffer of luma followed by interleaved V,U chroma pairs from an InputFrame. Format
 * -1 converts the frame's bitmap pixel by pixel. Format 35 copies three image planes: in bulk when
 * the chroma planes overlap as one interleaved buffer, otherwise row by row with strides. Other
 * formats end in an exception.
 */
package app.util;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

import vision.InputFrame;

public abstract class ImageToYuvConverter {
    public static ByteBuffer toNv21Buffer(InputFrame image) {
        int format = image.format;
        if (format != -1) {
            if (format == 17) {
                // Raw NV21 input is rejected here by the null check.
                checks.Guard.notNull(null);
                throw null;
            }
            if (format != 35) {
                if (format != 842094169) {
                    throw sneakyThrow(new errors.VisionException("Unsupported image format", 13));
                }
                // Raw YV12 input is rejected here by the null check.
                checks.Guard.notNull(null);
                throw null;
            }
            Image.Plane[] planes = image.planes();
            checks.Guard.notNull(planes);
            int width = image.width;
            int height = image.height;
            int ySize = width * height;
            int quarter = ySize / 4;
            // The array holds full luma plus two quarter-size chroma planes: for 4x4, ySize is 16
            // and the array holds 24 bytes.
            byte[] nv21 = new byte[quarter + quarter + ySize];
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            int position = vBuffer.position();
            int limit = uBuffer.limit();
            // Shifting V by one byte and trimming U's last byte lines the two up if both views
            // share one buffer.
            vBuffer.position(position + 1);
            uBuffer.limit(limit - 1);
            int chromaSize = (ySize + ySize) / 4;
            // The U and V planes already share one interleaved VU buffer.
            boolean interleaved = vBuffer.remaining() == chromaSize - 2 && vBuffer.compareTo(uBuffer) == 0;
            // The original bounds are restored before the copies below read the planes.
            vBuffer.position(position);
            uBuffer.limit(limit);
            if (interleaved) {
                planes[0].getBuffer().get(nv21, 0, ySize);
                ByteBuffer uPlaneBuffer = planes[1].getBuffer();
                // One V byte goes first, then chromaSize - 1 bytes from U's buffer continue the
                // V,U run; for 4x4 that is byte 16, then 17..23.
                planes[2].getBuffer().get(nv21, ySize, 1);
                uPlaneBuffer.get(nv21, ySize + 1, chromaSize - 1);
            } else {
                copyPlaneRows(planes[0], width, height, nv21, 0, 1);
                // U fills the odd slots from ySize + 1, and V fills the even slots from ySize.
                copyPlaneRows(planes[1], width, height, nv21, ySize + 1, 2);
                copyPlaneRows(planes[2], width, height, nv21, ySize, 2);
            }
            return ByteBuffer.wrap(nv21);
        }
        Bitmap bitmap = image.bitmap;
        checks.Guard.notNull(bitmap);
        // Hardware bitmaps allow no pixel reads, so a software copy is used instead.
        if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, bitmap.isMutable());
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int halfHeight = (int) Math.ceil(height / 2.0);
        // Capacity is luma plus two bytes per 2x2 block, rounding odd sizes up: a 3x3 bitmap needs
        // 9 + 8 = 17 bytes.
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect((halfHeight + halfHeight) * (int) Math.ceil(width / 2.0) + pixelCount);
        int yIndex = 0;
        int pixelIndex = 0;
        int uvIndex = pixelCount;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int argb = pixels[pixelIndex];
                int blue = argb & 255;
                int red = (argb >> 16) & 255;
                int green = (argb >> 8) & 255;
                // White (255,255,255) gives (56100 + 128) >> 8 = 219, plus 16 = 235.
                allocateDirect.put(yIndex, (byte) Math.min(255, (blue * 25 + (green * 129 + red * 66) + 128 >> 8) + 16));
                // One chroma pair is written per 2x2 block, when both the row and the running
                // pixel index are even.
                if (row % 2 == 0 && pixelIndex % 2 == 0) {
                    allocateDirect.put(uvIndex, (byte) Math.min(255, (red * 112 - green * 94 - blue * 18 + 128 >> 8) + 128));
                    allocateDirect.put(uvIndex + 1, (byte) Math.min(255, (red * -38 - green * 74 + blue * 112 + 128 >> 8) + 128));
                    uvIndex += 2;
                }
                pixelIndex++;
                yIndex++;
            }
        }
        // Absolute puts leave the position at 0, so reading starts at the first byte.
        return allocateDirect;
    }

    /**
     * Copies one plane into out every step bytes, reading pixelStride apart within a row and
     * rowStride apart between rows. The row count is limit over rowStride, rounded up. Columns are
     * width over the vertical subsampling, so a half-height plane gives width / 2. An empty buffer
     * copies nothing.
     */
    public static final void copyPlaneRows(Image.Plane plane, int width, int height, byte[] out, int outIndex, int step) {
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        int limit = buffer.limit();
        int rows = (plane.getRowStride() + limit - 1) / plane.getRowStride();
        if (rows != 0) {
            int columns = width / (height / rows);
            int rowStart = 0;
            for (int row = 0; row < rows; row++) {
                int offset = rowStart;
                for (int column = 0; column < columns; column++) {
                    out[outIndex] = buffer.get(offset);
                    outIndex += step;
                    offset += plane.getPixelStride();
                }
                rowStart += plane.getRowStride();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
