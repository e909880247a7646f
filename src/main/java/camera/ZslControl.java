package camera;

// Zero-shutter-lag capture: keeps recent frames so a still can be taken from one already captured.
public class ZslControl {
    public final ImageRingBuffer imageBuffer;

    public ZslControl(int capacity) {
        this.imageBuffer = new ImageRingBuffer(capacity);
    }
}
