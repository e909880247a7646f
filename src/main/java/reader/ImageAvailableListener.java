package reader;

// Told when a source has a new frame.
public interface ImageAvailableListener {
    void onImageAvailable(ImageSource source);
}
