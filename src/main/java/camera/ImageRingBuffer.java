package camera;

import java.util.ArrayDeque;

import imaging.ImageFrame;

// Keeps the newest frames up to its capacity; a frame pushed out by a new one is closed.
public class ImageRingBuffer {
    public final int capacity;
    public final ArrayDeque<ImageFrame> frames = new ArrayDeque<>();

    public ImageRingBuffer(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void enqueue(ImageFrame frame) {
        if (frames.size() >= capacity) {
            frames.removeFirst().close();
        }
        frames.addLast(frame);
    }
}
