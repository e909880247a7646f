package reader;

import imaging.ImageFrame;

// Hands out the frames a camera stream produces.
public interface ImageSource {
    // The newest frame, or null when none is ready. A closed source throws IllegalStateException.
    ImageFrame acquireLatestImage();
}
