package imaging;

// A camera frame that holds an image buffer until it is closed.
public interface ImageFrame extends AutoCloseable {
    @Override
    void close();
}
