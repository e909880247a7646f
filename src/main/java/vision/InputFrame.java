package vision;

import android.graphics.Bitmap;
import android.media.Image;

/**
 * An image handed to the NV21 conversion: either a bitmap (format -1) or the planes of a camera
 * frame in its ImageFormat.
 */
public final class InputFrame {
    public final int format;
    public final int width;
    public final int height;
    public final Bitmap bitmap;
    private final Image.Plane[] planes;

    public InputFrame(Bitmap bitmap) {
        this.format = -1;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.planes = null;
    }

    public InputFrame(Image.Plane[] planes, int width, int height, int format) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.bitmap = null;
        this.planes = planes;
    }

    public Image.Plane[] planes() {
        return planes;
    }
}
